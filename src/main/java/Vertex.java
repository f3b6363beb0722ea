/**
 * One corner of a polygon: world position, camera-space position (16.16), texel coordinates and
 * the values the rasterizer writes back while it fills.
 */
final class Vertex {
    /**
     * Camera-space position, written by UnitRenderer.project from worldX, worldY and worldZ.
     */
    int x, y, z;
    int u, v;
    short screenX, screenY;
    int depthScale, uScaled, vScaled;
    int worldX, worldY, worldZ;
}
