/*
 * Turns page markup into plain text for display. Beautifier.HTML splits the text on line feeds,
 * and the -1 limit keeps empty trailing pieces. Each piece is converted on its own, so the
 * original line breaks survive in the result.
 */
package com.pellato.filmix.Helpers;

import android.text.Html;

public class Text {
    public static class Beautifier {
        /**
         * Plain text from a piece of page markup: tags dropped, entities decoded. Line breaks
         * already in the text are kept, each line is converted on its own.
         */
        public static String HTML(String html) {
            String[] lines = html.split("\n", -1);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) text.append("\n");
                text.append(Html.fromHtml(lines[i]).toString());
            }
            return text.toString();
        }
    }
}
