/*
 * Resets a Swing text area to a fixed cleared-console notice.
 */
package io.github.dalsalia.kberry.supp;

import javax.swing.JTextArea;

public class CLS {
    
    public static void clear(JTextArea txt) {
        txt.setText("Console Cleared.\n\n");
    }
    
}
