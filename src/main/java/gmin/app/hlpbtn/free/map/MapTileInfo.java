/*
 * Reports a map's current zoom, zoom bounds and tile source.
 */
package gmin.app.hlpbtn.free.map;

public interface MapTileInfo {
    int getZoomLevel();
    int getMaxZoom();
    int getMinZoom();
    org.osmdroid.tileprovider.tilesource.ITileSource getTileSource();
}
