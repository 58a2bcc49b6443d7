/*
 * Stand-in for PocketSphinx (its native decoder is not served for this machine): the text the
 * decoder heard.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
