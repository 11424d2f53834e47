/*
 * Shows modal message dialogs with no parent window; both methods prefix the title with "InfoBox:
 * " and differ only in message icon type.
 */
package io.github.dalsalia.kberry.supp;

import javax.swing.JOptionPane;

public class PopupHandler {
    
    public static void infoBox(String infoMessage, String titleBar) {
        JOptionPane.showMessageDialog(null, infoMessage, "InfoBox: " + titleBar, JOptionPane.INFORMATION_MESSAGE);
    }
    
    public static void errorBox(String infoMessage, String titleBar) {
        JOptionPane.showMessageDialog(null, infoMessage, "InfoBox: " + titleBar, JOptionPane.ERROR_MESSAGE);
    }
    
}
