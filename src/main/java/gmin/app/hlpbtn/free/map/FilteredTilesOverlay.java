/*
 * Draws osmdroid map tiles through an optional ColorFilter. Each draw converts the visible screen
 * rectangle to Mercator pixels and, for Mapnik sources, may swap the filter by zoom level. It then
 * stores the projection and runs the TileLooper, which sizes the provider's cache and calls
 * handleTile for each visible tile. handleTile fetches the tile or falls back to a lazily built
 * grid tile. drawTile then maps the tile's Mercator origin back to screen pixels and draws it with
 * activeFilter. setNightMode only selects the filter, and the choice takes effect on the next
 * draw.
 */
package gmin.app.hlpbtn.free.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

//Tiles overlay that draws every tile with the active color filter.
//Missing tiles are filled with a generated grid tile.
public class FilteredTilesOverlay extends org.osmdroid.views.overlay.Overlay {

    /**
     * Menu ids are reserved through Overlay's id helpers when the class loads. The tile-source
     * block spans one id per source registered in TileSourceFactory.
     */
    public static final int MENU_MAP_MODE = getSafeMenuId();
    public static final int MENU_TILE_SOURCE_STARTING_ID = getSafeMenuIdSequence(
            TileSourceFactory.getTileSources().size());
    public static final int MENU_OFFLINE = getSafeMenuId();

    // ===========================================================
    // Fields
    // ===========================================================
    /**
     * Current tile source.
     */
    protected final MapTileProviderBase tileProvider;

    private Context context;

    protected final Paint paint = new Paint();
    private final Rect tileRect = new Rect();
    private final Point tileOrigin = new Point();
    private final Rect screenRect = new Rect();
    /**
     * topLeft, bottomRight and scratchPoint hold intermediate values and are reused on every draw
     * instead of being allocated per frame.
     */
    private Point topLeft = new Point();
    private Point bottomRight = new Point();
    private Point scratchPoint = new Point();
    private boolean enabled = true;
    /**
     * Cached grid tile, built on first need by blankTile().
     */
    private BitmapDrawable blankTile = null;
    private int backgroundColor = Color.rgb(216, 208, 208);
    private int gridColor = Color.rgb(200, 192, 192);
    /**
     * Number of tiles reserved in the provider's cache beyond the visible ones; it stays 0 here.
     */
    private int extraTileCount = 0;
    /**
     * Set by drawTiles before each loop; drawTile needs it to be the projection of the current
     * draw.
     */
    private Projection projection;

    /**
     * null means tiles are drawn without a filter.
     */
    private ColorFilter activeFilter = null;
    /**
     * Each array is a 4x5 ColorMatrix: rows give output R, G, B and A as a weighted sum of the
     * source R, G, B and A plus the fifth-column offset.
     */
    final float nightMatrix[] = {
            .85f, 0, 0, 0, -61,
            0, .85f, 0, 0, -61,
            0, 0, .85f, 0, -61,
            .71f, .80f, .54f, 0, 0};
    final float dimMatrix[] = {
            .89f, 0, 0, 0, -27,
            0, .89f, 0, 0, -27,
            0, 0, .89f, 0, -27,
            .21f, .12f, .21f, 0, 223};
    final float contrastMatrix[] = {
            1.3f, 0, 0, 0, -61,
            0, 1.3f, 0, 0, -61,
            0, 0, 1.3f, 0, -54,
            .18f, .07f, .18f, 0, 227};
    final float strongContrastMatrix[] = {
            1.42f, 0, 0, 0, -87,
            0, 1.42f, 0, 0, -87,
            0, 0, 1.42f, 0, -80,
            .18f, .07f, .18f, 0, 227};
    final float grayMatrix[] = {
            .55f, 0, 0, 0, -15,
            0, .55f, 0, 0, -15,
            0, 0, .55f, 0, -15,
            1.48f, .44f, .44f, 0, 0};
    final float invertMatrix[] = {
            .1f, -.4f, -1.2f, 0, 370,
            -.5f, .1f, -1.1f, 0, 370,
            -1.1f, -.4f, .1f, 0, 370,
            0, 0, 0, 1, 0};
    final float brightMatrix[] = {
            1.1f, 0, 0, 0, -20,
            0, 1.1f, 0, 0, -20,
            0, 0, 1.1f, 0, -20,
            0, 0, 0, 1, 0};
    final float sepiaMatrix[] = {
            .2f, -.2f, -1.0f, 0, 205,
            -.3f, .2f, -.9f, 0, 205,
            -.9f, -.2f, .2f, 0, 205,
            0, 0, 0, 1, 0};
    /**
     * draw compares filters by reference, so the zoom swap applies only when activeFilter holds
     * one of these instances.
     */
    public final ColorFilter nightFilter = new ColorMatrixColorFilter(nightMatrix);
    public final ColorFilter dimFilter = new ColorMatrixColorFilter(dimMatrix);
    public final ColorFilter contrastFilter = new ColorMatrixColorFilter(contrastMatrix);
    public final ColorFilter strongContrastFilter = new ColorMatrixColorFilter(strongContrastMatrix);
    public final ColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
    public final ColorFilter invertFilter = new ColorMatrixColorFilter(invertMatrix);
    public final ColorFilter brightFilter = new ColorMatrixColorFilter(brightMatrix);
    public final ColorFilter sepiaFilter = new ColorMatrixColorFilter(sepiaMatrix);
    private final org.osmdroid.util.TileLooper tileListener = new org.osmdroid.util.TileLooper() {
        @Override
        public void finaliseLoop() {
        }

        @Override
        public void initialiseLoop(int tileZoom, int tileSizePx) {
            // Counts visible tiles from the loop's inclusive corner indexes: corners (10,20) and
            // (13,22) give 4 × 3 = 12 tiles.
            final int count =
                    (mLowerRight.y - mUpperLeft.y + 1) *
                            (mLowerRight.x - mUpperLeft.x + 1);
            tileProvider.ensureCapacity(count + extraTileCount);
        }

        @Override
        public void handleTile(Canvas canvas, int pTileSizePx,
                            org.osmdroid.tileprovider.MapTile pTile, int pX, int pY) {

            Drawable currentMapTile = tileProvider.getMapTile(pTile);

            // Checked before the null fallback, so the grid tile is never treated as reusable.
            boolean isReusable = currentMapTile instanceof ReusableBitmapDrawable;
            ReusableBitmapDrawable reusable = isReusable ? (ReusableBitmapDrawable) currentMapTile
                    : null;

            if (currentMapTile == null) {
                currentMapTile = blankTile();
            }

            if (currentMapTile == null) {
                return;
            }

            // Where we're going to draw it.
            tileOrigin.set(pX * pTileSizePx, pY * pTileSizePx);
            // The rect is in Mercator pixels: tile x index 3 at 256 px starts at 768. drawTile
            // converts it to screen coordinates.
            tileRect.set(tileOrigin.x, tileOrigin.y, tileOrigin.x + pTileSizePx, tileOrigin.y + pTileSizePx);

            if (isReusable) {
                // Marks the drawable as in use for the provider's reuse bookkeeping. The finally
                // block releases it even if drawing throws.
                reusable.beginUsingDrawable();
            }

            // Draw the bitmap.
            try {
                // A reusable tile whose bitmap is no longer valid is drawn as the blank tile instead.
                if (isReusable && !((ReusableBitmapDrawable) currentMapTile).isBitmapValid()) {
                    currentMapTile = blankTile();
                    isReusable = false;
                }

                drawTile(canvas, currentMapTile, tileRect);
            } finally {
                if (isReusable) {
                    reusable.finishUsingDrawable();
                }
            }
        }
    };

    // ===========================================================
    // Constructors
    // ===========================================================

    public FilteredTilesOverlay(final MapTileProviderBase tileProvider, final Context context) {
        super(context);

        this.context = context;

        // A null provider is rejected here because every draw and onDetach depend on it.
        if (tileProvider == null) {
            throw new IllegalArgumentException("You must pass a valid tile provider to the tiles overlay.");
        }
        this.tileProvider = tileProvider;

    }

    // Grid tile used where no tile is available; null if it could not be created.
    private Drawable blankTile() {
        if (blankTile == null && backgroundColor != Color.TRANSPARENT) {
            try {
                int size = 256;
                if (tileProvider.getTileSource() != null) {
                    size = tileProvider.getTileSource().getTileSizePixels();
                }
                final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(bmp);
                final Paint gridPaint = new Paint();
                can.drawColor(backgroundColor);
                gridPaint.setColor(gridColor);
                gridPaint.setStrokeWidth(0f);
                // Draws a grid line every size/16 pixels: a 256 px tile gets lines at 0, 16, …,
                // 240 in each direction.
                int gridLineInterval = size / 16;
                for (int i = 0; i < size; i += gridLineInterval) {
                    can.drawLine(0, i, size, i, gridPaint);
                    can.drawLine(i, 0, i, size, gridPaint);
                }
                blankTile = new BitmapDrawable(bmp);
            } catch (OutOfMemoryError | NullPointerException e) {
                // After a failure blankTile stays null, so handleTile skips that tile and the next
                // call tries to build the grid again.
                System.gc();
            }
        }
        return blankTile;
    }

    // Picks the tile filter: invert if nightAndNotStars, else for mode 1 a dim or contrast
    // filter depending on the API level, otherwise none.
    public void setNightMode(final int mode, final boolean nightAndNotStars, final int backgrdColor) {
        ColorFilter newFilter = null;
        if (nightAndNotStars) {
            newFilter = invertFilter;
        } else if (mode == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                newFilter = dimFilter;
            } else {
                newFilter = contrastFilter;
            }
        }

        // Applied on the next draw, which for Mapnik tiles may replace dim or contrast with the
        // other filter of its pair depending on zoom.
        activeFilter = newFilter;
    }

    protected void drawTile(android.graphics.Canvas canvas, Drawable currentMapTile, Rect tileRect) {
        currentMapTile.setColorFilter(null);
        currentMapTile.setColorFilter(activeFilter);
        // Converts the Mercator tile origin to screen pixels and moves the rect there while
        // keeping its size.
        projection.toPixelsFromMercator(tileRect.left, tileRect.top, scratchPoint);
        tileRect.offsetTo(scratchPoint.x, scratchPoint.y);
        currentMapTile.setBounds(tileRect);
        currentMapTile.draw(canvas);
    }

    @Override
    protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // Tiles have no shadow pass, so only the main pass draws.
        if (shadow) {
            return;
        }
        Projection pj = mapView.getProjection();
        final Rect localRect = pj.getScreenRect();

        // Screen corners are converted to Mercator pixels so the TileLooper can work out which
        // tile indexes are visible.
        pj.toMercatorPixels(localRect.left, localRect.top, topLeft);
        pj.toMercatorPixels(localRect.right, localRect.bottom, bottomRight);

        screenRect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

        // On Mapnik tiles the filters of a pair are swapped between zoom 12 and 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (!(mapView.getTileProvider().getTileSource().name().startsWith("Mapnik"))) {
                // other tile sources keep their filter
            } else if (activeFilter == dimFilter || activeFilter == nightFilter) {

                // Zoom levels are integers, so the two branches cover every zoom. The result
                // overwrites activeFilter and stays until setNightMode or a later draw changes it.
                // invertFilter and null are never swapped.
                if (pj.getZoomLevel() <= 12) {
                    activeFilter = nightFilter;
                } else if (pj.getZoomLevel() >= 13) {
                    activeFilter = dimFilter;
                }
            }
        } else {
            if (!(mapView.getTileProvider().getTileSource().name().startsWith("Mapnik"))) {
                // other tile sources keep their filter
            } else if (activeFilter == contrastFilter || activeFilter == strongContrastFilter) {

                if (pj.getZoomLevel() <= 12) {
                    activeFilter = strongContrastFilter;
                } else if (pj.getZoomLevel() >= 13) {
                    activeFilter = contrastFilter;
                }
            }
        }
        // TileSystem.getTileSize() is the global tile size, which is passed to the looper for
        // every tile.
        drawTiles(canvas, pj, pj.getZoomLevel(), TileSystem.getTileSize(), screenRect);
    }

    public void drawTiles(final Canvas canvas, final Projection projection, final int tileZoom,
                                  final int tileSizePx, final Rect viewPort) {
        this.projection = projection;
        tileListener.loop(canvas, tileZoom, tileSizePx, viewPort);
    }

    @Override
    public void onDetach(final MapView pMapView) {
        // Releases the tile provider when the overlay is detached from the map.
        tileProvider.detach();
    }
}
