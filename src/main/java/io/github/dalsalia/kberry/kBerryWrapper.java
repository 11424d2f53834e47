/*
 * Starts the translator with no arguments, so parse prompts for both inputs.
 */
package io.github.dalsalia.kberry;

public class kBerryWrapper {
    public static void main(String args[]) {
        kBerry.parse(null, null);
    }
}
