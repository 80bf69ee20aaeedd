/*
 * Plain data for one game-list entry. GameListAdapter reads index to pick the icons and type to
 * pick the hint; the no-argument constructor leaves the strings empty and the numbers zero.
 */
package com.solsatra.android2d.igp;

public final class GameItem
{
    boolean selected;
    String url;
    int index;
    String gameLink;
    String name;
    int type;
    
    public GameItem() {
        this.selected = false;
        this.gameLink = "";
        this.type = 0;
        this.name = "";
        this.index = 0;
        this.url = "";
    }
    
    public GameItem(final String name, final int index, final int type, final String url) {
        this.selected = false;
        this.gameLink = "";
        this.type = type;
        this.name = name;
        this.index = index;
        this.url = url;
    }
}
