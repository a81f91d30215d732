/*
 * Serves osmdroid's MAPNIK source to the map and takes the minimum and maximum zoom from that
 * source itself, so the bounds always match the tiles; the filter mode it returns is fixed at 1.
 */
package gmin.app.hlpbtn.free.map;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

// Mapnik tiles; getZoomLevel gives the tile filter mode (1 = dim or contrast filter).
public class OsmTileInfo implements MapTileInfo {
    public int getZoomLevel() {
        return 1;
    }

    public int getMaxZoom() {
        return TileSourceFactory.MAPNIK.getMaximumZoomLevel();
    }

    public int getMinZoom() {
        return TileSourceFactory.MAPNIK.getMinimumZoomLevel();
    }

    public ITileSource getTileSource() {
        return TileSourceFactory.MAPNIK;
    }
}
