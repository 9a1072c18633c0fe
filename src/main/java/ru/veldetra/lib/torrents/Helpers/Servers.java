/*
 * Holds seven string labels as interface fields, which Java makes implicitly public, static and
 * final constants.
 */
package ru.veldetra.lib.torrents.Helpers;

public interface Servers {

    String FAST_TORRENT = "FAST-TORRENT";
    String FILMIX = "FILMIX";
    String RUTOR = "RUTOR";
    String TORRENTOM = "TORRENTOM";
    String TORRENTINO = "TORRENTINO";
    String UNDERVERSE = "UNDERVERSE";
    String YOHOHO = "YOHOHO";

}
