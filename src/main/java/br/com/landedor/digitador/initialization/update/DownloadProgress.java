/*
 * Shows a small window with a label and a progress bar for downloading a known number of files,
 * and updates it as each file starts and finishes. The window and its widgets live in static
 * fields shared by every call, so open must run first: the later calls read those fields inside
 * their queued tasks. open builds the window on the calling thread, while every update and the
 * final dispose are queued to the Swing event thread.
 */
package br.com.landedor.digitador.initialization.update;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class DownloadProgress {

    private static JFrame frame;

    private static JLabel label;

    private static JProgressBar progressBar;

    private DownloadProgress() {
    }

    public static void open(int totalItems) {
        label = new JLabel("Baixando dependências");
        progressBar = new JProgressBar(0, totalItems);
        progressBar.setStringPainted(true);

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(label, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);

        frame = new JFrame("Atualizando Digitador");
        // The user cannot close the window; only close disposes it.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setContentPane(panel);
        frame.setSize(360, 110);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static void startItem(int n) {
        // The count comes from the bar's maximum set in open, e.g. open(5) then startItem(2) shows
        // "Baixando dependência 2 de 5".
        SwingUtilities.invokeLater(() -> label.setText("Baixando dependência " + n + " de " + progressBar.getMaximum()));
    }

    public static void finishItem(int n) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(n));
    }

    public static void close() {
        SwingUtilities.invokeLater(() -> frame.dispose());
    }

}
