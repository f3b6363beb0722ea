/**
 * Draws triangles, highlight boxes and half-transparent sprites straight into the shared
 * GameEngine.frame pixel array, using GameEngine lookup tables in place of most divisions. Each
 * triangle entry point projects three Vertex positions onto a view centred at column 66 and row
 * 58, and writes screenX and screenY back into the Vertex objects. It then sorts the vertices from
 * top to bottom and works out the horizontal texture gradients at the middle vertex's row. Finally
 * it hands those gradients to a fill routine. drawTriangle uses four perspective span fillers, one
 * per half and per left-edge choice, while the affine and flat paths fill both halves in one
 * routine. Texture, palette and shade come from GameEngine statics, so they must be set before
 * each call, and the triangle fillers write rows without checking frame bounds.
 */
public final class SoftwareRasterizer {
    /**
     * Serves both as the projection scale, since points project as x * screenWidth / z, and as the
     * row stride of the frame. The hard-coded centre column 66 is half of this value.
     */
    static int screenWidth = 132;
    /**
     * This 16.16 copy is computed once at class initialisation, so assigning screenWidth later
     * leaves it unchanged. The three triangle entry points project with this copy, while
     * drawHighlightBox and drawAlphaSprite use screenWidth directly.
     */
    static int fixedScreenWidth = screenWidth << 16;
    static short spareFlag = 0;
    /**
     * Solid colours for fillTriangleFlat, chosen by GameEngine.textureIndex - 50, so a flat
     * triangle needs textureIndex in 50 to 57.
     */
    static final int[] palette = {
        0, 0xFFFFFF, 0x45009E, 0xC83A30, 0x60629, 0x3A8AFF, 0x8EC4FF, 0xFFD800
    };
    /**
     * Only drawTriangleAffine64 increments this, and nothing in this class resets it.
     */
    static int drawCount = 0;

    // Rounds a 16.16 fixed-point value up to the next whole number.
    private static final int fixedCeil(int value) {
        int floored;
        // The arithmetic shifts floor toward negative infinity. For 0x28000 (2.5), floored is
        // 0x20000, which is below the value, so the result is 3. For exactly 0x30000 the result
        // stays 3. For -0x8000 (-0.5), floored is -0x10000, so the result is 0.
        if ((floored = value >> 16 << 16) < value) {
            return (floored >> 16) + 1;
        }
        return floored >> 16;
    }

    /**
     * Draws one perspective-corrected triangle with the 32-by-32 texture and palette at
     * GameEngine.textureIndex, scaling each colour channel by GameEngine.shade. The passed
     * vertices are modified: screenX, screenY, depthScale, uScaled and vScaled are all written.
     * After sorting, A, B and C name them from top to bottom.
     */
    public static final void drawTriangle(Vertex A, Vertex B, Vertex C) {
        int[] recipTable = GameEngine.reciprocal;
        int[] shadeTable = GameEngine.shadeTable;
        int w = fixedScreenWidth;
        // x * w / z is 132 * x / z in 16.16, and adding 66 in 16.16 then shifting gives a whole
        // pixel. With x = 0x4000 (0.25) and z = 0x10000 (1.0), the product term is 33 << 16, so
        // screenX is 99. The same y gives screenY 58 - 33 = 25, because screen rows grow downward.
        // A z of zero would throw on the long division.
        A.screenX = (short) ((((long)(A.x) * w / A.z + 66 * 65536) >> 16));
        A.screenY = (short) (((58 * 65536 - (long)(A.y) * w / A.z) >> 16));
        B.screenX = (short) ((((long)(B.x) * w / B.z + 66 * 65536) >> 16));
        B.screenY = (short) (((58 * 65536 - (long)(B.y) * w / B.z) >> 16));
        C.screenX = (short) ((((long)(C.x) * w / C.z + 66 * 65536) >> 16));
        C.screenY = (short) (((58 * 65536 - (long)(C.y) * w / C.z) >> 16));
        Vertex temp;
        // These three compare-and-swaps leave A.screenY <= B.screenY <= C.screenY. Every fill
        // routine depends on this order, because it loops rows from the top vertex down and
        // indexes the reciprocal tables with nonnegative row differences.
        if (A.screenY > B.screenY) {
            temp = A;
            A = B;
            B = temp;
        }
        if (A.screenY > C.screenY) {
            temp = A;
            A = C;
            C = temp;
        }
        if (B.screenY > C.screenY) {
            temp = B;
            B = C;
            C = temp;
        }
        // depthScale is shadeTable looked up by the integer part of z. The table is indexed by
        // magnitude, and the sign is carried over for negative z. For z = 0x30000 the value is
        // shadeTable[3]; for z = -0x30000 it is -shadeTable[3]. The integer part of |z| must be a
        // valid index.
        int shadeIndex = A.z >> 16;
        if (shadeIndex < 0) {
            A.depthScale = -shadeTable[-shadeIndex];
        } else {
            A.depthScale = shadeTable[shadeIndex];
        }
        // u and v are premultiplied by depthScale so that they can be stepped linearly across the
        // screen. The span loops multiply the stepped values by shadeTable of the stepped
        // depthScale to get texture positions.
        A.uScaled = A.u * A.depthScale;
        A.vScaled = A.v * A.depthScale;
        shadeIndex = B.z >> 16;
        if (shadeIndex < 0) {
            B.depthScale = -shadeTable[-shadeIndex];
        } else {
            B.depthScale = shadeTable[shadeIndex];
        }
        B.uScaled = B.u * B.depthScale;
        B.vScaled = B.v * B.depthScale;
        shadeIndex = C.z >> 16;
        if (shadeIndex < 0) {
            C.depthScale = -shadeTable[-shadeIndex];
        } else {
            C.depthScale = shadeTable[shadeIndex];
        }
        C.uScaled = C.u * C.depthScale;
        C.vScaled = C.v * C.depthScale;
        // recipTable entries act as 16.16 reciprocals here. With A on row 10, B on row 15 and C on
        // row 20, fraction is 5 * recipTable[10]. That is about 32768, one half in 16.16, when the
        // entry is near 65536 / 10.
        int fraction = (B.screenY - A.screenY) * recipTable[C.screenY - A.screenY];
        // dx is the long edge's x at B's row minus B.screenX, which is the signed span width
        // through the middle vertex. The gradients below divide the attribute difference across
        // that span by it.
        int dx = A.screenX + (int)((long)(C.screenX - A.screenX) * fraction >> 16) - B.screenX;
        int ux, vx, sx;
        // recipTable is indexed by |dx| and the sign is restored by negation, giving a signed
        // gradient. The shift is 12 rather than 16, which leaves ux, vx and sx at 16 times the
        // per-pixel step, matching the span loops that add them once per 16-pixel block. For
        // example, if a 320-unit difference across 10 pixels gives 32 per pixel, ux is 512.
        if (dx < 0) {
            int inv = recipTable[-dx];
            ux = -(int)((long)(A.uScaled + (int)((long)(C.uScaled - A.uScaled) * fraction >> 16) - B.uScaled) * inv >> 12);
            vx = -(int)((long)(A.vScaled + (int)((long)(C.vScaled - A.vScaled) * fraction >> 16) - B.vScaled) * inv >> 12);
            sx = -(int)((long)(A.depthScale + (int)((long)(C.depthScale - A.depthScale) * fraction >> 16) - B.depthScale) * inv >> 12);
        } else {
            int inv = recipTable[dx];
            ux = (int)((long)(A.uScaled + (int)((long)(C.uScaled - A.uScaled) * fraction >> 16) - B.uScaled) * inv >> 12);
            vx = (int)((long)(A.vScaled + (int)((long)(C.vScaled - A.vScaled) * fraction >> 16) - B.vScaled) * inv >> 12);
            sx = (int)((long)(A.depthScale + (int)((long)(C.depthScale - A.depthScale) * fraction >> 16) - B.depthScale) * inv >> 12);
        }
        // Upper half: pick the span direction by comparing the edge slopes
        if ((C.screenX - A.screenX) * shadeTable[C.screenY - A.screenY] < (B.screenX - A.screenX) * shadeTable[B.screenY - A.screenY]) {
            // Reached when the long edge A-C lies left of the short edge A-B in the upper half;
            // this routine spans from the long edge rightward. Spans always run from x1 to x2, so
            // the other routine would get negative widths and draw nothing.
            fillPerspectiveTriangleA(A, B, C, ux, vx, sx);
        } else {
            // The short edge A-B is on the left here, so spans start on it and end on the long
            // edge.
            fillPerspectiveTriangleB(A, B, C, ux, vx, sx);
        }
        // Lower half
        if ((C.screenX - A.screenX) * shadeTable[C.screenY - A.screenY] > (C.screenX - B.screenX) * shadeTable[C.screenY - B.screenY]) {
            // The lower half runs from B's row down to C, with the long edge A-C on the left and
            // the short edge B-C on the right.
            fillPerspectiveTriangleC(A, B, C, ux, vx, sx);
        } else {
            // B-C is the left edge here and the long edge A-C is the right edge.
            fillPerspectiveTriangleD(A, B, C, ux, vx, sx);
        }
    }

    // Perspective-corrected spans, corrected every 16 pixels and interpolated linearly in between.
    private static final void fillPerspectiveTriangleA(Vertex v0, Vertex v1, Vertex v2, int ux, int vx, int sx) {
        // Texel bytes index palData directly, so every texel in the selected texture must be a
        // nonnegative valid palette index.
        byte[] texData = GameEngine.textures[GameEngine.textureIndex];
        int[] palData = GameEngine.palettes[GameEngine.textureIndex];
        int[] frameBuf = GameEngine.frame;
        int[] recip = GameEngine.reciprocal;
        int[] shadeTab = GameEngine.shadeTable;
        // Each 8-bit channel is scaled by r / 256. For example, r = 128 turns a channel of 200
        // into 100, and r = 256 leaves it unchanged.
        int r = GameEngine.shade;
        // Rows run from v0.screenY up to, but not including, v1.screenY. The middle vertex's row
        // is left to the lower-half routine.
        int invDx02 = recip[v2.screenY - v0.screenY];
        int invDx01 = recip[v1.screenY - v0.screenY];
        int y = v0.screenY;
        int fracT;
        for (; y < v1.screenY; y++) {
            // fracT is the 16.16 position of this row along the long edge v0-v2. The row's left x,
            // u, v and depthScale are all interpolated from v0 by it.
            fracT = (y - v0.screenY) * invDx02;
            int x1 = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * fracT >> 16);
            int u1 = v0.uScaled + (int)((long)(v2.uScaled - v0.uScaled) * fracT >> 16);
            int v1c = v0.vScaled + (int)((long)(v2.vScaled - v0.vScaled) * fracT >> 16);
            int shade1 = v0.depthScale + (int)((long)(v2.depthScale - v0.depthScale) * fracT >> 16);
            // fracT now holds the fraction along the short edge v0-v1. The remainder block below
            // reuses this value for endU and endV, so the order of these two assignments matters.
            fracT = (y - v0.screenY) * invDx01;
            int x2 = v0.screenX + (int)((long)(v1.screenX - v0.screenX) * fracT >> 16);
            int shade2 = v0.depthScale + (int)((long) (v1.depthScale - v0.depthScale) * fracT >> 16);
            // screenWidth is also the frame row stride in every routine, so it must match the frame
            // buffer's width.
            int pos = y * screenWidth + x1;
            // A negative width skips both loops, so the row draws nothing.
            int width = x2 - x1;
            // The interpolated depthScale is itself used as a shadeTab index, so it must stay
            // nonnegative and within the table.
            int shB = shadeTab[shade1];
            int uPersp = u1 * shB;
            int vPersp = v1c * shB;
            // Full 16-pixel blocks are drawn first. The exact perspective value is computed only
            // at each block's end, and values in between are stepped linearly. A 37-pixel span
            // gives two blocks and a 5-pixel remainder.
            while (width >= 16) {
                u1 += ux; v1c += vx; shade1 += sx;
                shB = shadeTab[shade1];
                int maxU = u1 * shB;
                int maxV = v1c * shB;
                // The difference over 16 pixels is shifted right by 4 to get the step per pixel.
                int dU = (maxU - uPersp) >> 4;
                int dV = (maxV - vPersp) >> 4;
                for (int i = 16; i-- > 0; ) {
                    // Bits above 18 of each coordinate give the texel column and row of a 32-wide
                    // texture. For column 3 and row 2 the index is 3 + 64 = 67. The 1023 mask
                    // keeps the index inside the 1024-entry texture.
                    int texel = texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)];
                    int col = palData[texel];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    // Channels are split out, scaled by r and then shifted back. A channel can
                    // exceed 255 only if r is above 256.
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
                width -= 16;
                // Jumping to the exact block-end values discards the rounding error built up by
                // the sixteen truncated steps.
                uPersp = maxU;
                vPersp = maxV;
            }
            // The last partial block interpolates toward values computed at the right edge itself,
            // not by stepping ux, vx and sx again.
            if (width > 0) {
                shB = shadeTab[shade2];
                int invWidth = recip[width];
                // These values come from the short edge v0-v1, using the short-edge fracT set
                // earlier in this row.
                int endU = v0.uScaled + (int)((long)(v1.uScaled - v0.uScaled) * fracT >> 16);
                int endV = v0.vScaled + (int)((long)(v1.vScaled - v0.vScaled) * fracT >> 16);
                int maxU = endU * shB;
                int maxV = endV * shB;
                // recip[width] divides the remaining difference by the pixel count. For 5 pixels,
                // dU is about one fifth of maxU - uPersp.
                int dU = (int)((long)(maxU - uPersp) * invWidth >> 16);
                int dV = (int)((long)(maxV - vPersp) * invWidth >> 16);
                for (int i = width; i-- > 0; ) {
                    int texel = texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)];
                    int col = palData[texel];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
            }
        }
    }

    /**
     * Same scheme as fillPerspectiveTriangleA, but the left edge is the short edge v0 to v1 and the
     * right edge is the long edge v0 to v2.
     */
    private static final void fillPerspectiveTriangleB(Vertex v0, Vertex v1, Vertex v2, int ux, int vx, int sx) {
        byte[] texData = GameEngine.textures[GameEngine.textureIndex];
        int[] palData = GameEngine.palettes[GameEngine.textureIndex];
        int[] frameBuf = GameEngine.frame;
        int[] recip = GameEngine.reciprocal;
        int[] shadeTab = GameEngine.shadeTable;
        int r = GameEngine.shade;
        int invDx01 = recip[v1.screenY - v0.screenY];
        int invDx02 = recip[v2.screenY - v0.screenY];
        int y = v0.screenY;
        int fracT;
        for (; y < v1.screenY; y++) {
            // fracT starts as the short-edge fraction because x1, u, v and depthScale all come
            // from the short edge v0-v1 in this routine.
            fracT = (y - v0.screenY) * invDx01;
            int x1 = v0.screenX + (int)((long)(v1.screenX - v0.screenX) * fracT >> 16);
            int u1 = v0.uScaled + (int)((long)(v1.uScaled - v0.uScaled) * fracT >> 16);
            int v2c = v0.vScaled + (int)((long)(v1.vScaled - v0.vScaled) * fracT >> 16);
            int shade1 = v0.depthScale + (int)((long)(v1.depthScale - v0.depthScale) * fracT >> 16);
            // From here fracT is the long-edge fraction, and the remainder block uses it for the
            // end values on v0-v2.
            fracT = (y - v0.screenY) * invDx02;
            int x2 = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * fracT >> 16);
            int shade2 = v0.depthScale + (int)((long)(v2.depthScale - v0.depthScale) * fracT >> 16);
            int pos = y * screenWidth + x1;
            int width = x2 - x1;
            int shA = shadeTab[shade1];
            int uPersp = u1 * shA;
            int vPersp = v2c * shA;
            while (width >= 16) {
                u1 += ux; v2c += vx; shade1 += sx;
                shA = shadeTab[shade1];
                int maxU = u1 * shA;
                int maxV = v2c * shA;
                int dU = (maxU - uPersp) >> 4;
                int dV = (maxV - vPersp) >> 4;
                for (int i = 16; i-- > 0; ) {
                    int col = palData[texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)]];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
                width -= 16;
                uPersp = maxU;
                vPersp = maxV;
            }
            if (width > 0) {
                shA = shadeTab[shade2];
                int invWidth = recip[width];
                int endU = v0.uScaled + (int)((long)(v2.uScaled - v0.uScaled) * fracT >> 16);
                int endV = v0.vScaled + (int)((long)(v2.vScaled - v0.vScaled) * fracT >> 16);
                int maxU = endU * shA;
                int maxV = endV * shA;
                int dU = (int)((long)(maxU - uPersp) * invWidth >> 16);
                int dV = (int)((long)(maxV - vPersp) * invWidth >> 16);
                for (int i = width; i-- > 0; ) {
                    int col = palData[texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)]];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
            }
        }
    }

    /**
     * Fills the lower half, rows v1.screenY to v2.screenY - 1, with spans from the long edge v0-v2
     * on the left to the short edge v1-v2 on the right. Per-row work uses the same 16-pixel
     * perspective scheme as fillPerspectiveTriangleA.
     */
    private static final void fillPerspectiveTriangleC(Vertex v0, Vertex v1, Vertex v2, int ux, int vx, int sx) {
        byte[] texData = GameEngine.textures[GameEngine.textureIndex];
        int[] palData = GameEngine.palettes[GameEngine.textureIndex];
        int[] frameBuf = GameEngine.frame;
        int[] recip = GameEngine.reciprocal;
        int[] shadeTab = GameEngine.shadeTable;
        int r = GameEngine.shade;
        int invDx02 = recip[v2.screenY - v0.screenY];
        int invDx12 = recip[v2.screenY - v1.screenY];
        int y = v1.screenY;
        int fracT;
        for (; y < v2.screenY; y++) {
            // The long-edge fraction is still measured from v0 over the whole v0-v2 height, so the
            // left edge continues smoothly from the upper half.
            fracT = (y - v0.screenY) * invDx02;
            int x1 = v0.screenX + (int)((long) (v2.screenX - v0.screenX) * fracT >> 16);
            int u1 = v0.uScaled + (int)((long)(v2.uScaled - v0.uScaled) * fracT >> 16);
            int v3c = v0.vScaled + (int)((long)(v2.vScaled - v0.vScaled) * fracT >> 16);
            int shade1 = v0.depthScale + (int)((long)(v2.depthScale - v0.depthScale) * fracT >> 16);
            // The short-edge fraction is measured from v1 over the v1-v2 height. The remainder
            // block reuses this value for the end values on v1-v2.
            fracT = (y - v1.screenY) * invDx12;
            int x2 = v1.screenX + (int)((long) (v2.screenX - v1.screenX) * fracT >> 16);
            int shade2 = v1.depthScale + (int)((long)(v2.depthScale - v1.depthScale) * fracT >> 16);
            int pos = y * screenWidth + x1;
            int width = x2 - x1;
            int shA = shadeTab[shade1];
            int uPersp = u1 * shA;
            int vPersp = v3c * shA;
            while (width >= 16) {
                u1 += ux; v3c += vx; shade1 += sx;
                shA = shadeTab[shade1];
                int maxU = u1 * shA;
                int maxV = v3c * shA;
                int dU = (maxU - uPersp) >> 4;
                int dV = (maxV - vPersp) >> 4;
                for (int i = 16; i-- > 0; ) {
                    int col = palData[texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)]];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
                width -= 16;
                uPersp = maxU;
                vPersp = maxV;
            }
            if (width > 0) {
                shA = shadeTab[shade2];
                int invWidth = recip[width];
                // The end values are interpolated on v1-v2 because that edge is the right side of
                // the span in this routine.
                int endU = v1.uScaled + (int)((long)(v2.uScaled - v1.uScaled) * fracT >> 16);
                int endV = v1.vScaled + (int)((long)(v2.vScaled - v1.vScaled) * fracT >> 16);
                int maxU = endU * shA;
                int maxV = endV * shA;
                int dU = (int)((long)(maxU - uPersp) * invWidth >> 16);
                int dV = (int)((long)(maxV - vPersp) * invWidth >> 16);
                for (int i = width; i-- > 0; ) {
                    int col = palData[texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)]];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
            }
        }
    }

    /**
     * Lower-half counterpart of fillPerspectiveTriangleC with the edges swapped: spans start on
     * the short edge v1-v2 and end on the long edge v0-v2.
     */
    private static final void fillPerspectiveTriangleD(Vertex v0, Vertex v1, Vertex v2, int ux, int vx, int sx) {
        byte[] texData = GameEngine.textures[GameEngine.textureIndex];
        int[] palData = GameEngine.palettes[GameEngine.textureIndex];
        int[] frameBuf = GameEngine.frame;
        int[] recip = GameEngine.reciprocal;
        int[] shadeTab = GameEngine.shadeTable;
        int r = GameEngine.shade;
        int invDx12 = recip[v2.screenY - v1.screenY];
        int invDx02 = recip[v2.screenY - v0.screenY];
        int y = v1.screenY;
        int fracT;
        for (; y < v2.screenY; y++) {
            // The left edge is v1-v2, so x1 and the starting u, v and depthScale are measured from
            // v1.
            fracT = (y - v1.screenY) * invDx12;
            int x1 = v1.screenX + (int)((long)(v2.screenX - v1.screenX) * fracT >> 16);
            int u1 = v1.uScaled + (int)((long)(v2.uScaled - v1.uScaled) * fracT >> 16);
            int v3c = v1.vScaled + (int)((long)(v2.vScaled - v1.vScaled) * fracT >> 16);
            int shade1 = v1.depthScale + (int)((long)(v2.depthScale - v1.depthScale) * fracT >> 16);
            // fracT is reassigned to the long-edge fraction here. The remainder block reads it
            // when computing endU and endV on v0-v2.
            fracT = (y - v0.screenY) * invDx02;
            int x2 = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * fracT >> 16);
            int shade2 = v0.depthScale + (int)((long)(v2.depthScale - v0.depthScale) * fracT >> 16);
            int pos = y * screenWidth + x1;
            int width = x2 - x1;
            int shA = shadeTab[shade1];
            int uPersp = u1 * shA;
            int vPersp = v3c * shA;
            while (width >= 16) {
                u1 += ux; v3c += vx; shade1 += sx;
                shA = shadeTab[shade1];
                int maxU = u1 * shA;
                int maxV = v3c * shA;
                int dU = (maxU - uPersp) >> 4;
                int dV = (maxV - vPersp) >> 4;
                for (int i = 16; i-- > 0; ) {
                    int col = palData[texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)]];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
                width -= 16;
                uPersp = maxU;
                vPersp = maxV;
            }
            if (width > 0) {
                shA = shadeTab[shade2];
                int invWidth = recip[width];
                // The right end of the span lies on the long edge v0-v2, using the fracT from the
                // second assignment in this row.
                int endU = v0.uScaled + (int)((long)( v2.uScaled - v0.uScaled) * fracT >> 16);
                int endV = v0.vScaled + (int)((long)(v2.vScaled - v0.vScaled) * fracT >> 16);
                int maxU = endU * shA;
                int maxV = endV * shA;
                int dU = (int)( (long)(maxU - uPersp) * invWidth >> 16);
                int dV = (int)( (long)(maxV - vPersp) * invWidth >> 16);
                for (int i = width; i-- > 0; ) {
                    int col = palData[texData[(((uPersp >> 18) + ((vPersp >> 18) << 5)) & 1023)]];
                    int rr = (col & 0x00ff0000) >> 16;
                    int gg = (col & 0x0000ff00) >> 8;
                    int bb = col & 0x000000ff;
                    frameBuf[pos++] = (rr * r >> 8 << 16) + (gg * r >> 8 << 8) + (bb * r >> 8);
                    uPersp += dU;
                    vPersp += dV;
                }
            }
        }
    }

    // Affine texture mapping for 32x32 textures.
    private static final void fillTriangleTexture32(Vertex v0, Vertex v1, Vertex v2, int ux, int vx) {
        byte[] texData = GameEngine.textures[GameEngine.textureIndex];
        int[] palData = GameEngine.palettes[GameEngine.textureIndex];
        int[] frameBuf = GameEngine.frame;
        // screenIndex is the offset of the current row's first pixel. It advances by screenWidth
        // after each row.
        int screenIndex = v0.screenY * screenWidth;
        int[] recip = GameEngine.reciprocal;
        // Edge positions and the texture coordinates along them are kept in 16.16. sp* tracks the
        // long edge v0-v2, sd* the upper short edge v0-v1, and spA* the lower short edge v1-v2
        // starting at v1.
        int spX = v0.screenX << 16;
        int spAX = v1.screenX << 16;
        int sdX = v0.screenX << 16;
        int spU = v0.u << 16;
        int spAU = v1.u << 16;
        int sdU = v0.u << 16;
        int spV = v0.v << 16;
        int spAV = v1.v << 16;
        int sdV = v0.v << 16;
        // Each edge slope is a run times a 16.16 reciprocal of its row count, giving an x or
        // texture-coordinate change per row in 16.16.
        int firstHalfDxAux = (v2.screenX - v0.screenX) * recip[v2.screenY - v0.screenY];
        int firstHalfDx = (v1.screenX - v0.screenX) * recip[v1.screenY - v0.screenY];
        int secondHalfDxAux = (v2.screenX - v1.screenX) * recip[v2.screenY - v1.screenY];
        int firstHalfDuAux = (v2.u - v0.u) * recip[v2.screenY - v0.screenY];
        int firstHalfDu = (v1.u - v0.u) * recip[v1.screenY - v0.screenY];
        int secondHalfDuAux = (v2.u - v1.u) * recip[v2.screenY - v1.screenY];
        int firstHalfDvAux = (v2.v - v0.v) * recip[v2.screenY - v0.screenY];
        int firstHalfDv = (v1.v - v0.v) * recip[v1.screenY - v0.screenY];
        int secondHalfDvAux = (v2.v - v1.v) * recip[v2.screenY - v1.screenY];
        int y = v0.screenY;
        // Both upper edges start at v0.screenX, so the edge with the smaller slope is the left
        // one. The spans start there, taking u and v from that edge's accumulators.
        if (firstHalfDxAux < firstHalfDx) {
            // Rows up to and including v1.screenY belong to the upper half; the lower half
            // continues from the next row.
            for (; y <= v1.screenY; y++) {
                int uCur = spU;
                int vCur = spV;
                int pos = screenIndex + (spX >> 16);
                // The width is rounded up. A distance of 0x28000 (2.5 pixels) covers 3 pixels, and
                // a zero or negative distance draws nothing.
                int width = fixedCeil(sdX - spX);
                while (--width >= 0) {
                    // Coordinates are stepped before each sample, so even the first pixel is one
                    // gradient step in from the edge values.
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    // The row is v shifted left by 5, plus the u column, giving a 32-wide texture.
                    // The 1023 mask wraps the index into the 1024 texels.
                    frameBuf[pos++] = palData[texData[((vCur >> 16 << 5) + uIdx) & 1023]];
                }
                spX += firstHalfDxAux;
                sdX += firstHalfDx;
                spU += firstHalfDuAux;
                spV += firstHalfDvAux;
                screenIndex += screenWidth;
            }
        } else {
            for (; y <= v1.screenY; y++) {
                int uCur = sdU;
                int vCur = sdV;
                int pos = screenIndex + (sdX >> 16);
                int width = fixedCeil(spX - sdX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    frameBuf[pos++]= palData[texData[((vCur >> 16 << 5) + uIdx) & 1023]];
                }
                spX += firstHalfDxAux;
                sdX += firstHalfDx;
                sdU += firstHalfDu;
                sdV += firstHalfDv;
                screenIndex += screenWidth;
            }
        }
        // This compares where the long edge and the lower short edge will be on the next row.
        // Whichever is further left supplies the span start and the u and v accumulators.
        if (firstHalfDxAux + spX < secondHalfDxAux + spAX) {
            for (; y < v2.screenY; y++) {
                int uCur = spU;
                int vCur = spV;
                int pos = screenIndex + (spX >> 16);
                int width = fixedCeil(spAX - spX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    frameBuf[pos++] = palData[texData[((vCur >> 16 << 5) + uIdx) & 1023]];
                }
                spX += firstHalfDxAux;
                spAX += secondHalfDxAux;
                spU += firstHalfDuAux;
                spV += firstHalfDvAux;
                screenIndex += screenWidth;
            }
        } else {
            for (; y < v2.screenY; y++) {
                int uCur = spAU;
                int vCur = spAV;
                int pos = screenIndex + (spAX >> 16);
                // The lower short edge is on the left here, so u and v start from spAU and spAV,
                // which begin at v1's coordinates.
                int width = fixedCeil(spX - spAX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    frameBuf[pos++]= palData[texData[((vCur >> 16 << 5) + uIdx) & 1023]];
                }
                spX += firstHalfDxAux;
                spAX += secondHalfDxAux;
                spAU += secondHalfDuAux;
                spAV += secondHalfDvAux;
                screenIndex += screenWidth;
            }
        }
    }

    // Affine texture mapping for 64x64 textures.
    private static final void fillTriangleTexture64(Vertex v0, Vertex v1, Vertex v2, int ux, int vx) {
        // Same edge walk as fillTriangleTexture32; only the texel addressing differs.
        byte[] texData = GameEngine.textures[GameEngine.textureIndex];
        int[] palData = GameEngine.palettes[GameEngine.textureIndex];
        int[] frameBuf = GameEngine.frame;
        int screenIndex = v0.screenY * screenWidth;
        int[] recip = GameEngine.reciprocal;
        int spX = v0.screenX << 16;
        int spAX = v1.screenX << 16;
        int sdX = v0.screenX << 16;
        int spU = v0.u << 16;
        int spAU = v1.u << 16;
        int sdU = v0.u << 16;
        int spV = v0.v << 16;
        int spAV = v1.v << 16;
        int sdV = v0.v << 16;
        int firstHalfDxAux = (v2.screenX - v0.screenX) * recip[v2.screenY - v0.screenY];
        int firstHalfDx = (v1.screenX - v0.screenX) * recip[v1.screenY - v0.screenY];
        int secondHalfDxAux = (v2.screenX - v1.screenX) * recip[v2.screenY - v1.screenY];
        int firstHalfDuAux = (v2.u - v0.u) * recip[v2.screenY - v0.screenY];
        int firstHalfDu = (v1.u - v0.u) * recip[v1.screenY - v0.screenY];
        int secondHalfDuAux = (v2.u - v1.u) * recip[v2.screenY - v1.screenY];
        int firstHalfDvAux = (v2.v - v0.v) * recip[v2.screenY - v0.screenY];
        int firstHalfDv = (v1.v - v0.v) * recip[v1.screenY - v0.screenY];
        int secondHalfDvAux = (v2.v - v1.v) * recip[v2.screenY - v1.screenY];
        int y = v0.screenY;
        if (firstHalfDxAux < firstHalfDx) {
            for (; y <= v1.screenY; y++) {
                int uCur = spU;
                int vCur = spV;
                int pos = screenIndex + (spX >> 16);
                int width = fixedCeil(sdX - spX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    // A row stride of 64 and the 0xFFF mask address a 64-by-64, 4096-texel
                    // texture.
                    frameBuf[pos++] = palData[texData[((vCur >> 16 << 6) + uIdx) & 0xFFF]];
                }
                spX += firstHalfDxAux;
                sdX += firstHalfDx;
                spU += firstHalfDuAux;
                spV += firstHalfDvAux;
                screenIndex += screenWidth;
            }
        } else {
            for (; y <= v1.screenY; y++) {
                int uCur = sdU;
                int vCur = sdV;
                int pos = screenIndex + (sdX >> 16);
                int width = fixedCeil(spX - sdX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    frameBuf[pos++]= palData[texData[((vCur >> 16 << 6) + uIdx) & 0xFFF]];
                }
                spX += firstHalfDxAux;
                sdX += firstHalfDx;
                sdU += firstHalfDu;
                sdV += firstHalfDv;
                screenIndex += screenWidth;
            }
        }
        if (firstHalfDxAux + spX < secondHalfDxAux + spAX) {
            for (; y < v2.screenY; y++) {
                int uCur = spU;
                int vCur = spV;
                int pos = screenIndex + (spX >> 16);
                int width = fixedCeil(spAX - spX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    frameBuf[pos++] = palData[texData[((vCur >> 16 << 6) + uIdx) & 0xFFF]];
                }
                spX += firstHalfDxAux;
                spAX += secondHalfDxAux;
                spU += firstHalfDuAux;
                spV += firstHalfDvAux;
                screenIndex += screenWidth;
            }
        } else {
            for (; y < v2.screenY; y++) {
                int uCur = spAU;
                int vCur = spAV;
                int pos = screenIndex + (spAX >> 16);
                int width = fixedCeil(spX - spAX);
                while (--width >= 0) {
                    vCur += vx;
                    uCur += ux;
                    int uIdx = uCur >> 16;
                    frameBuf[pos++]= palData[texData[((vCur >> 16 << 6) + uIdx) & 0xFFF]];
                }
                spX += firstHalfDxAux;
                spAX += secondHalfDxAux;
                spAU += secondHalfDuAux;
                spAV += secondHalfDvAux;
                screenIndex += screenWidth;
            }
        }
    }

    /**
     * Draws one affine-textured triangle with the 32-by-32 texture at GameEngine.textureIndex,
     * without shading. Like drawTriangle, it overwrites each vertex's screenX and screenY and
     * sorts the vertices top to bottom before computing gradients.
     */
    static final void drawTriangleAffine32(Vertex v0, Vertex v1, Vertex v2) {
        int[] recipTable = GameEngine.reciprocal;
        int w = fixedScreenWidth;
        v0.screenX = (short) ((((long)(v0.x) * w / v0.z + 66 * 65536) >> 16));
        v0.screenY = (short) (((58 * 65536 - (long)(v0.y) * w / v0.z) >> 16));
        v1.screenX = (short) ((((long)(v1.x) * w / v1.z + 66 * 65536) >> 16));
        v1.screenY = (short) (((58 * 65536 - (long)(v1.y) * w / v1.z) >> 16));
        v2.screenX = (short) ((((long)(v2.x) * w / v2.z + 66 * 65536) >> 16));
        v2.screenY = (short) (((58 * 65536 - (long)(v2.y) * w / v2.z) >> 16));
        Vertex temp;
        if (v0.screenY > v1.screenY) {
            temp = v0;
            v0 = v1;
            v1 = temp;
        }
        if (v0.screenY > v2.screenY) {
            temp = v0;
            v0 = v2;
            v2 = temp;
        }
        if (v1.screenY > v2.screenY) {
            temp = v1;
            v1 = v2;
            v2 = temp;
        }
        // fraction is the middle vertex's 16.16 position down the long edge. It locates the point
        // on the long edge level with v1.
        int fraction = (v1.screenY - v0.screenY) * recipTable[v2.screenY - v0.screenY];
        // This multiply is done in int, so fraction times an edge's x, u or v run must fit in 32
        // bits.
        int dx = v0.screenX + ((fraction * (v2.screenX - v0.screenX)) >> 16) - v1.screenX;
        // Each gradient is the u or v difference across the middle row times a 16.16 reciprocal of
        // the width, giving a 16.16 step per pixel. The sign is flipped when the long edge lies
        // left of v1.
        if (dx < 0) {
            int invDx = recipTable[-dx];
            fillTriangleTexture32(v0, v1, v2, -(v0.u + ((fraction * (v2.u - v0.u)) >> 16) - v1.u) * invDx, -(v0.v + ((fraction * (v2.v - v0.v)) >> 16) - v1.v) * invDx);
        } else {
            int invDx = recipTable[dx];
            fillTriangleTexture32(v0, v1, v2, (v0.u + ((fraction * (v2.u - v0.u)) >> 16) - v1.u) * invDx, (v0.v + ((fraction * (v2.v - v0.v)) >> 16) - v1.v) * invDx);
        }
    }

    /**
     * Same as drawTriangleAffine32, but it counts each call in drawCount and fills with the 64x64
     * affine routine.
     */
    static final void drawTriangleAffine64(Vertex v0, Vertex v1, Vertex v2) {
        // The counter grows by one for each 64-by-64 affine triangle drawn.
        drawCount++;
        int[] recipTable = GameEngine.reciprocal;
        int w = fixedScreenWidth;
        v0.screenX = (short) ((((long)(v0.x) * w / v0.z + 66 * 65536) >> 16));
        v0.screenY = (short) (((58 * 65536 - (long)(v0.y) * w / v0.z) >> 16));
        v1.screenX = (short) ((((long)(v1.x) * w / v1.z + 66 * 65536) >> 16));
        v1.screenY = (short) (((58 * 65536 - (long)(v1.y) * w / v1.z) >> 16));
        v2.screenX = (short) ((((long)(v2.x) * w / v2.z + 66 * 65536) >> 16));
        v2.screenY = (short) (((58 * 65536 - (long)(v2.y) * w / v2.z) >> 16));
        Vertex temp;
        if (v0.screenY > v1.screenY) {
            temp = v0;
            v0 = v1;
            v1 = temp;
        }
        if (v0.screenY > v2.screenY) {
            temp = v0;
            v0 = v2;
            v2 = temp;
        }
        if (v1.screenY > v2.screenY) {
            temp = v1;
            v1 = v2;
            v2 = temp;
        }
        int fraction = (v1.screenY - v0.screenY) * recipTable[v2.screenY - v0.screenY];
        int dx = v0.screenX + ((fraction * (v2.screenX - v0.screenX)) >> 16) - v1.screenX;
        if (dx < 0) {
            int invDx = recipTable[-dx];
            fillTriangleTexture64(v0, v1, v2, -(v0.u + ((fraction * (v2.u - v0.u)) >> 16) - v1.u) * invDx, -(v0.v + ((fraction * (v2.v - v0.v)) >> 16) - v1.v) * invDx);
        } else {
            int invDx = recipTable[dx];
            fillTriangleTexture64(v0, v1, v2, (v0.u + ((fraction * (v2.u - v0.u)) >> 16) - v1.u) * invDx, (v0.v + ((fraction * (v2.v - v0.v)) >> 16) - v1.v) * invDx);
        }
    }

    /**
     * Fills a triangle with one solid colour. The colour is the palette entry picked by
     * GameEngine.textureIndex, or, when useShade is true, a grey taken from GameEngine.shade.
     * Vertex projection and sorting match the textured paths, including the write-back of screen
     * coordinates.
     */
    static final void fillTriangleFlat(Vertex v0, Vertex v1, Vertex v2, boolean useShade) {
        int[] recipTable = GameEngine.reciprocal;
        int w = fixedScreenWidth;
        // This lookup runs even when useShade replaces the colour, so textureIndex must be 50 to
        // 57 on both paths.
        int color = palette[GameEngine.textureIndex - 50];
        v0.screenX = (short) ((((long)(v0.x) * w / v0.z + 66 * 65536) >> 16));
        v0.screenY = (short) (((58 * 65536 - (long)(v0.y) * w / v0.z) >> 16));
        v1.screenX = (short) ((((long)(v1.x) * w / v1.z + 66 * 65536) >> 16));
        v1.screenY = (short) (((58 * 65536 - (long)(v1.y) * w / v1.z) >> 16));
        v2.screenX = (short) ((((long)(v2.x) * w / v2.z + 66 * 65536) >> 16));
        v2.screenY = (short) (((58 * 65536 - (long)(v2.y) * w / v2.z) >> 16));
        Vertex temp;
        if (v0.screenY > v1.screenY) {
            temp = v0;
            v0 = v1;
            v1 = temp;
        }
        if (v0.screenY > v2.screenY) {
            temp = v0;
            v0 = v2;
            v2 = temp;
        }
        if (v1.screenY > v2.screenY) {
            temp = v1;
            v1 = v2;
            v2 = temp;
        }

        int grey = 0;
        int longX = 0;
        int shadeVal = 0;
        int upperX = 0;
        int[] frameBuf = GameEngine.frame;

        // Each slope is an x change per row in 16.16. The edge accumulators hold offsets from a
        // vertex's x, not absolute positions.
        int longDx = (v2.screenX - v0.screenX) * recipTable[v2.screenY - v0.screenY];
        int y = v0.screenY;
        int lowerDx = (v2.screenX - v1.screenX) * recipTable[v2.screenY - v1.screenY];
        // The starting value is lowerDx times the signed row distance to v1, so it reaches 0
        // exactly on v1's row. With v0 on row 10 and v1 on row 14, it starts at -4 * lowerDx.
        int lowerX = lowerDx * (y - v1.screenY);
        int upperDx = (v1.screenX - v0.screenX) * recipTable[v1.screenY - v0.screenY];

        shadeVal = GameEngine.shade;
        if (!useShade) {
            while (y < v2.screenY) {
                // longX starts at 0, so the long edge starts exactly at v0.screenX on the first
                // row.
                int startX = v0.screenX + (longX >> 16);
                int endX;
                // Rows from v1's row onward take their end from the lower edge; earlier rows take
                // it from the upper edge.
                if (y >= v1.screenY) {
                    endX = v1.screenX + (lowerX >> 16);
                } else {
                    endX = v0.screenX + (upperX >> 16);
                }
                longX += longDx;
                lowerX += lowerDx;
                upperX += upperDx;
                // The swap makes the fill direction independent of which edge is on the left.
                if (startX > endX) {
                    int tmp = startX;
                    startX = endX;
                    endX = tmp;
                }
                int pos = y * screenWidth + startX;
                // endX is excluded: startX 10 and endX 14 fill 4 pixels, columns 10 to 13.
                for (int i = startX; i < endX; i++) {
                    frameBuf[pos++] = color;
                }
                y++;
            }
        } else {
            // Grey level taken from the current shade
            grey = 255 * shadeVal >> 8;
            // The same grey goes into all three channels. A shade of 256 gives 255, white, and a
            // shade of 128 gives 127, which is 0x7F7F7F.
            color = (grey << 16) | (grey << 8) | grey;
            while (y < v2.screenY) {
                int startX = v0.screenX + (longX >> 16);
                int endX;
                if (y >= v1.screenY) {
                    endX = v1.screenX + (lowerX >> 16);
                } else {
                    endX = v0.screenX + (upperX >> 16);
                }
                longX += longDx;
                lowerX += lowerDx;
                upperX += upperDx;
                if (startX > endX) {
                    int tmp = startX;
                    startX = endX;
                    endX = tmp;
                }
                int pos = y * screenWidth + startX;
                for (int i = startX; i < endX; i++) {
                    frameBuf[pos++] = color;
                }
                y++;
            }
        }
    }

    /**
     * Draws a solid square marker for a world point onto the frame, clipped to a window around the
     * view centre. Entries 0 to 2 of box are the point, entry 10's low byte is the size in pixels,
     * and entry 11 is the colour. Nothing is drawn when the point is at or behind the camera
     * plane.
     */
    static final void drawHighlightBox(int[] box, int[][] clipBounds) {
        int boxColor = box[11];

        // The offset from the camera is rotated by its yaw in the x-y plane, then by its pitch. The
        // sin and cos tables are 16.16 because every product is shifted right by 16.
        int transformedDx = (int)((long)(GameEngine.cameraPos[0] - box[0]) * UnitRenderer.cosTable[GameEngine.cameraYaw] - (long)(GameEngine.cameraPos[1] - box[1]) * UnitRenderer.sinTable[GameEngine.cameraYaw] >> 16);
        int transformedDy = (int)((long)(GameEngine.cameraPos[0] - box[0]) * UnitRenderer.sinTable[GameEngine.cameraYaw] + (long)(GameEngine.cameraPos[1] - box[1]) * UnitRenderer.cosTable[GameEngine.cameraYaw] >> 16);
        int scaledZ = (int)((long)(GameEngine.cameraPos[2] - box[2]) * UnitRenderer.cosTable[GameEngine.cameraPitch] - (long)transformedDy * UnitRenderer.sinTable[GameEngine.cameraPitch] >> 16);

        // A depth of zero or less returns early, which also keeps the divisions below from
        // dividing by zero.
        if (scaledZ <= 0) {
            return;
        }

        // rotZ is the vertical camera-space coordinate after the pitch rotation; it becomes the
        // screen row offset.
        int rotZ = (int)((long)(GameEngine.cameraPos[2] - box[2]) * UnitRenderer.sinTable[GameEngine.cameraPitch] + (long)transformedDy * UnitRenderer.cosTable[GameEngine.cameraPitch] >> 16);
        int[] frameBuf = GameEngine.frame;
        // Integer camera coordinates divided by depth and scaled by screenWidth give pixels
        // directly. For example, transformedDx 10 at scaledZ 132 lands on column 76.
        short centerX = (short)(66L + (long)transformedDx * screenWidth / scaledZ);
        short centerY = (short)(58L - (long)rotZ * screenWidth / scaledZ);
        // The size is 0 to 255. Size 9 gives a start 4 pixels left of and above the centre and an
        // end 5 pixels past it.
        int size = box[10] & 0xFF;
        int startX = centerX - (size >> 1);
        int startY = centerY - (size >> 1);
        int endX = startX + size;
        int endY = startY + size;

        // The clip window spans columns 66 - clipBounds[3][2] to 66 + clipBounds[4][2], and rows
        // 58 - clipBounds[1][2] to 58 + clipBounds[2][2]. A box entirely outside it draws nothing.
        if (startX <= clipBounds[4][2] + 66 && startY <= clipBounds[2][2] + 58 && endX >= (66 - clipBounds[3][2]) && endY >= (58 - clipBounds[1][2])) {
            if (startX <= (66 - clipBounds[3][2])) {
                startX = (66 - clipBounds[3][2]);
            }
            if (startY <= (58 - clipBounds[1][2])) {
                startY = (58 - clipBounds[1][2]);
            }
            if (endX >= clipBounds[4][2] + 66) {
                // Right and bottom edges that reach the window are pulled in by 2 and 3 pixels
                // from its edge. Left and top edges are set exactly to the window.
                endX = clipBounds[4][2] + 66 - 2;
            }
            if (endY >= clipBounds[2][2] + 58) {
                endY = clipBounds[2][2] + 58 - 3;
            }

            int height = endY - startY;
            int width = endX - startX;
            int rowStart = startY * screenWidth + startX;

            // rowStart moves down a row before each fill, so the first filled row is startY + 1
            // and height rows are drawn in total.
            while (height-- > 0) {
                rowStart += screenWidth;
                int rowPos = rowStart;
                for (int i = width; i-- > 0; ) {
                    frameBuf[rowPos++] = boxColor;
                }
            }
        }
    }

    // Draws a scaled sprite, averaging each opaque texel with the frame buffer.
    static final void drawAlphaSprite(int spriteIndex, int worldX, int worldY, int worldZ, int[][] clipBounds) {
        int[] frameBuf = GameEngine.frame;
        // spriteIndex indexes the sprite arrays before any check, so it must be valid here. The
        // range check further down only decides the vertical offset.
        byte[] spriteData = GameEngine.spriteData[spriteIndex];
        int[] spritePal = GameEngine.spritePalette;
        int[] shadeTab = GameEngine.shadeTable;

        // Two new vertices are made per call: one for the projected anchor point and one for the
        // corner offset from it.
        Vertex centerV = new Vertex();
        Vertex cornerV = new Vertex();
        centerV.worldX = worldX;
        centerV.worldY = worldY;
        centerV.worldZ = worldZ;
        UnitRenderer.project(centerV);
        // Sprites whose projected depth is zero or negative are skipped, which also avoids
        // dividing by zero below.
        if (centerV.z <= 0) {
            return;
        }

        short formatWidth = GameEngine.spriteInfo[spriteIndex][2];
        short formatHeight = GameEngine.spriteInfo[spriteIndex][3];
        // Entries 4 and 5 of the sprite info are offsets added after shifting left 16 bits, to
        // match centerV's x and y units. The corner keeps the centre's depth, so it scales the
        // same way.
        cornerV.x = centerV.x + (GameEngine.spriteInfo[spriteIndex][4] * 65536);
        cornerV.y = centerV.y + (GameEngine.spriteInfo[spriteIndex][5] * 65536);
        cornerV.z = centerV.z;
        centerV.screenX = (short)(66L + (long)centerV.x * screenWidth / centerV.z);
        centerV.screenY = (short)(58L - (long)centerV.y * screenWidth / centerV.z);
        cornerV.screenX = (short)(66L + (long)cornerV.x * screenWidth / centerV.z);
        cornerV.screenY = (short)(58L - (long)cornerV.y * screenWidth / centerV.z);
        // The minus binds tighter than the shift, so the centre-to-corner distance is doubled
        // before taking its absolute value. Rows 50 and 45 give 10.
        int cornerDy = Math.abs(centerV.screenY - cornerV.screenY << 1);
        int cornerDx = Math.abs(centerV.screenX - cornerV.screenX << 1);

        // Both doubled extents must stay below 18480 or nothing is drawn. They index shadeTab
        // next.
        if (18480 > cornerDx && 18480 > cornerDy) {
            // stepX and stepY are texture advances per screen pixel, in units where shifting right
            // by 18 gives a texel.
            int stepX = formatWidth * shadeTab[cornerDx];
            int stepY = formatHeight * shadeTab[cornerDy];
            // The box begins a full extent left of the corner's column and a full extent above the
            // centre's row.
            int startX = cornerV.screenX - cornerDx, startY = centerV.screenY - cornerDy;
            // Sprites 0 to 6 are moved down by half their on-screen height.
            if (spriteIndex >= 0 && spriteIndex <= 6) {
                startY += cornerDy >> 1;
            }
            int endX = startX + cornerDx;
            int endY = startY + cornerDy;

            if (startX <= clipBounds[4][2] + 66 && startY <= clipBounds[2][2] + 58 && endX >= (66 - clipBounds[3][2]) && endY >= (58 - clipBounds[1][2])) {
                int cursX = 0, cursY = 0;
                if (startX <= (66 - clipBounds[3][2])) {
                    // When the left edge is clipped, the texture start advances by one stepX for
                    // each clipped column, so the visible part keeps its place in the sprite.
                    // Clipping the top does the same with cursY.
                    cursX = stepX * ((66 - clipBounds[3][2]) - startX);
                    startX = (66 - clipBounds[3][2]);
                }
                if (startY <= (58 - clipBounds[1][2])) {
                    cursY = stepY * ((58 - clipBounds[1][2]) - startY);
                    startY = (58 - clipBounds[1][2]);
                }
                if (endX >= clipBounds[4][2] + 66) {
                    endX = clipBounds[4][2] + 66 - 2;
                }
                if (endY >= clipBounds[2][2] + 58) {
                    endY = clipBounds[2][2] + 58 - 3;
                }
                int pixel = 0;
                int rowStart = startY * screenWidth + startX;
                int rows = endY - startY;
                // From here startX holds the number of columns per row, not a position.
                startX = endX - startX;
                while (rows-- > 0) {
                    // Both rowStart and pos are incremented before writing, so the first pixel
                    // written is one row below startY and one column right of startX.
                    rowStart += screenWidth;
                    int remaining = startX;
                    int pos = rowStart;
                    // The shift amount is 6 + 12 = 18, which turns cursY into a texel row.
                    // Multiplying by formatWidth gives that row's first texel, shifted back into
                    // texPos units.
                    int texPos = cursX + ((cursY >> 6 + 12) * formatWidth << 18);
                    while (remaining-- > 0) {
                        pixel = spritePal[spriteData[texPos >> 18]];
                        pos++;
                        // Palette entries of 0 are treated as transparent and leave the frame
                        // pixel untouched.
                        if (pixel != 0) {
                            pixel = frameBuf[pos];
                            // Each channel of the frame and sprite colours is summed and halved. A
                            // frame red of 0x80 and a sprite red of 0x40 give 0x60. Shifting right
                            // by 17 then left by 16 halves the red sum and clears the bits below
                            // its field.
                            frameBuf[pos] = ((pixel & 16711680) + (spritePal[spriteData[texPos >> 18]] & 16711680) >> 17 << 16) + ((pixel & 65280) + (spritePal[spriteData[texPos >> 18]] & 65280) >> 9 << 8) + ((pixel & 255) + (spritePal[spriteData[texPos >> 18]] & 255) >> 1);
                        }
                        texPos += stepX;
                    }
                    cursY += stepY;
                }
            }
        }
    }
}
