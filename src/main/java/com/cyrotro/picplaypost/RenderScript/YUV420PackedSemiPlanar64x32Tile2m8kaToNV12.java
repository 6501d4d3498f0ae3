/*
 * Rebuilds a linear NV12 frame from one stored as 64-byte-wide, 32-line tiles, with the luma tiles
 * first and the CbCr tiles starting at an 8192-aligned offset. The constructor runs buildGroups
 * once; it walks the tiles in their storage order and records, for each, the destination
 * macroblock it lands on, how many of its macroblocks fall inside the picture, and whether it sits
 * in a short last tile row. rearrangeTiles then reads the source sequentially, 2048 bytes per
 * tile, and uses those tables to place each tile's lines into dst. The tables and size are fixed
 * at construction, so an instance serves one frame size for any number of frames.
 */
package com.cyrotro.picplaypost.RenderScript;

public final class YUV420PackedSemiPlanar64x32Tile2m8kaToNV12 {
    /**
     * A run of macroblocks stored in one source tile.
     */
    static final class MbGroup {

        /**
         * Destination index of the tile's top-left macroblock, counted row-major with mbw
         * macroblocks per row, so offset % mbw and offset / mbw give its column and row.
         */
        int offset;
        /**
         * Macroblocks of the tile inside the picture, columns times rows: 8 for a full luma tile
         * (4 by 2), 16 for a full chroma tile (4 by 4). rearrangeTiles divides it by the row count
         * to get the column count.
         */
        int size;
        /**
         * Set only for tiles of a leftover, unpaired tile row; rearrangeTiles then recomputes the
         * macroblock row count from the tile index instead of assuming a full tile.
         */
        boolean partial;
    }

    /**
     * Indexed by the order in which tiles appear in the source, not by destination position;
     * filled by buildGroups.
     */
    MbGroup[] yGroups;
    MbGroup[] uvGroups;
    /**
     * Frame size the tables were built for; rearrangeTiles derives every stride and tile count
     * from these.
     */
    final int width;
    final int height;

    /**
     * Rounds start up to a multiple of alignment with a mask, which is correct only for
     * power-of-two alignments; e.g. alignUp(1000, 128) is 1024 and alignUp(720, 16) stays 720.
     */
    static int alignUp(int start, int alignment) {
        return (start + alignment - 1) & (-alignment);
    }

    /**
     * Builds both tables from w and h alone. Offsets count macroblocks, so one tile column is 4
     * macroblocks wide, a luma tile row is 2 macroblock rows tall and a chroma tile row is 4. Full
     * pairs of tile rows are walked in the tiled order; a leftover single tile row is laid out
     * left to right.
     */
    void buildGroups(int w, int h) {
        final int alignedW = alignUp(w, 128);
        // Tile counts round up, with 64 bytes per column of the 128-aligned width and 32 lines per
        // row. E.g. 1280x720 gives 20 columns, 23 Y tile rows and 12 CbCr tile rows.
        final int tileCols = alignedW >> 6;
        final int uvTileRows = h / 2 + 31 >> 5;
        // Counts of tiles still to place; each pass of the loops below subtracts either a row pair
        // or a single row.
        int remainingYTiles = tileCols * (h + 31 >> 5);
        int remainingUVTiles = tileCols * uvTileRows;
        // Macroblock columns and rows, rounded up; mbw is also the row length used to turn offsets
        // into coordinates.
        final int mbw = w + 15 >> 4;
        final int mbh = h + 15 >> 4;
        // Offset jump from one luma tile row to the one below it, which is two macroblock rows.
        final int yMbWStride = mbw << 1;
        this.yGroups = new MbGroup[remainingYTiles];
        this.uvGroups = new MbGroup[remainingUVTiles];
        for (int i = 0; i < this.yGroups.length; ++i) {
            this.yGroups[i] = new MbGroup();
        }
        for (int i = 0; i < this.uvGroups.length; ++i) {
            this.uvGroups[i] = new MbGroup();
        }
        MbGroup[] groups = this.yGroups;
        MbGroup[] uvGroups = this.uvGroups;
        // Tiles in one pair of tile rows, consumed by one pass of the paired walk.
        final int tilesPerRowPair = tileCols << 1;
        int gIdx = 0;
        int offset = 0;
        // Y plane: tiles are walked two tile rows at a time
        while (remainingYTiles > 0) {
            if (remainingYTiles >= tilesPerRowPair) {
                // Modes 2 and 3 place a tile on the lower or upper row of the pair and hand back
                // to mode 1, which places the next tile and decides where the walk goes next.
                // prevMode holds the row of the last move, 0 at the start, and the per-row counts
                // detect each row's last tile column.
                int prevMode = 0;
                int mode = 1;
                int localSize = 0;
                int firstRowCount = 0;
                int secondRowCount = 0;
                int step = 0;
                int pairStart = offset;
                int localOffset = offset;
                // Traced with 20 tile columns and a full-width picture, the tiles of a pair land
                // at columns top 0,1, bottom 0,1, bottom 2,3, top 2,3, top 4,5, bottom 4,5 and so
                // on, a Z order that flips rows every four tiles.
                while (step < tilesPerRowPair) {
                    // pairStart marks the first tile of each group of four; jumps to the other row
                    // are measured from it.
                    if ((gIdx & 3) == 0) {
                        pairStart = localOffset;
                    }
                    boolean do_pairing = false;
                    int nextMode;
                    if (mode == 1) {
                        // The tile about to be placed is a row's last column; if the picture's
                        // 16-aligned width stops short of the 128-aligned width, it is sized to
                        // only the macroblock columns inside the picture.
                        if (prevMode == 3 && firstRowCount + 1 >= tileCols || prevMode == 2 && secondRowCount + 1 >= tileCols) {
                            do_pairing = alignUp(w, 16) < alignedW;
                        }
                        groups[gIdx].offset = localOffset;
                        // The reduced size is 4 minus the padding macroblock columns, times 2
                        // rows; e.g. w = 1000 leaves 1024 - 1008 = 16, one padding column, so 3 *
                        // 2 = 6 instead of 8.
                        groups[gIdx].size = do_pairing ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) << 1 : 8;
                        gIdx++;
                        localSize++;
                        // When the shortened last-column tile starts a group of four, the walk
                        // jumps at once to the other row at the same column instead of going
                        // right.
                        if (do_pairing && localSize == 1) {
                            if (prevMode == 2) {
                                secondRowCount++;
                                localOffset = pairStart - yMbWStride;
                                nextMode = 3;
                            } else if (prevMode == 3) {
                                localOffset = pairStart + yMbWStride;
                                nextMode = 2;
                                firstRowCount++;
                            } else {
                                // keep the current and previous mode
                                nextMode = mode;
                                mode = prevMode;
                            }
                        } else if (localSize == 2) {
                            if (prevMode == 0 || prevMode == 3) {
                                localOffset = pairStart + yMbWStride;
                                nextMode = 2;
                                firstRowCount++;
                            } else if (prevMode == 2) {
                                secondRowCount++;
                                localOffset = pairStart - yMbWStride;
                                nextMode = 3;
                            } else {
                                nextMode = mode;
                                mode = prevMode;
                            }
                        } else if (localSize != 4) {
                            if (prevMode == 0) {
                                firstRowCount++;
                            } else if (prevMode == 2) {
                                secondRowCount++;
                            } else if (prevMode == 3) {
                                firstRowCount++;
                            }
                            if (secondRowCount >= tileCols && prevMode == 2) {
                                localOffset = pairStart - yMbWStride;
                                nextMode = 3;
                            } else if (firstRowCount >= tileCols && prevMode == 3) {
                                localOffset = pairStart + yMbWStride;
                                nextMode = 2;
                            } else {
                                // Setting mode to prevMode here makes the swap at the end of the
                                // step leave prevMode on the same row, so the next mode-1 step
                                // still knows which row it is on.
                                localOffset += 4;
                                nextMode = mode;
                                mode = prevMode;
                            }
                        } else if (prevMode == 2) {
                            secondRowCount++;
                            localOffset += 4;
                            nextMode = mode;
                            mode = prevMode;
                        } else if (prevMode == 3) {
                            localOffset += 4;
                            firstRowCount++;
                            nextMode = mode;
                            mode = prevMode;
                        } else {
                            nextMode = mode;
                            mode = prevMode;
                        }
                    } else if (mode == 3) {
                        if (firstRowCount + 1 >= tileCols) {
                            do_pairing = alignUp(w, 16) < alignedW;
                        }
                        groups[gIdx].offset = localOffset;
                        groups[gIdx].size = do_pairing ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) << 1 : 8;
                        localOffset += 4;
                        nextMode = 1;
                        gIdx++;
                        localSize++;
                        firstRowCount++;
                    } else if (mode == 2) {
                        if (secondRowCount + 1 >= tileCols) {
                            do_pairing = alignUp(w, 16) < alignedW;
                        }
                        groups[gIdx].offset = localOffset;
                        groups[gIdx].size = do_pairing ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) << 1 : 8;
                        localOffset += 4;
                        secondRowCount++;
                        gIdx++;
                        nextMode = 1;
                        localSize++;
                    } else {
                        nextMode = mode;
                        mode = prevMode;
                    }
                    step++;
                    // localSize is the position within the current group of four and wraps to 0
                    // after the fourth tile.
                    localSize &= 3;
                    // The mode just used becomes prevMode and the chosen next mode takes effect.
                    prevMode = mode;
                    mode = nextMode;
                }
                // The next pair starts two tile rows, four macroblock rows, further down.
                offset += yMbWStride << 1;
                remainingYTiles -= tilesPerRowPair;
                continue;
            }
            // Last tile row holds fewer macroblock rows
            int mbRows = mbh - gIdx / tileCols * 2;
            boolean lastTilePartial = false;
            int col = 0;
            // Tiles of the leftover row are stored left to right, each 4 macroblocks after the
            // previous one.
            while (col < tileCols) {
                groups[gIdx].offset = offset;
                groups[gIdx].partial = true;
                if (col + 1 == tileCols) {
                    // lastTilePartial stays false until the last column, and is then true only
                    // when the picture is narrower than the 128-aligned width.
                    lastTilePartial = alignUp(w, 16) < alignedW;
                }
                // Same reduced width for the last column as in the paired walk, multiplied by the
                // actual row count instead of 2.
                groups[gIdx].size = lastTilePartial ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) * mbRows : mbRows * 4;
                gIdx++;
                col++;
                offset += 4;
            }
            remainingYTiles -= tileCols;
        }
        // A chroma tile row spans 4 macroblock rows of 8 CbCr lines each, hence a stride of four
        // macroblock rows.
        final int uvMbWStride = mbw << 2;
        int uvOffset = 0;
        int uvIdx = 0;
        // CbCr plane: same walk with a doubled stride
        while (remainingUVTiles > 0) {
            if (remainingUVTiles >= tilesPerRowPair) {
                int prevMode = 0;
                int mode = 1;
                int localSize = 0;
                int firstRowCount = 0;
                int secondRowCount = 0;
                int step = 0;
                int pairStart = uvOffset;
                int localOffset = uvOffset;
                while (step < tilesPerRowPair) {
                    if ((uvIdx & 3) == 0) {
                        pairStart = localOffset;
                    }
                    boolean do_pairing = false;
                    int nextMode;
                    if (mode == 1) {
                        if (prevMode == 3 && firstRowCount + 1 >= tileCols || prevMode == 2 && secondRowCount + 1 >= tileCols) {
                            do_pairing = alignUp(w, 16) < alignedW;
                        }
                        uvGroups[uvIdx].offset = localOffset;
                        // A full chroma tile is 4 columns by 4 rows = 16; the reduced one keeps
                        // the 4 rows, e.g. 3 * 4 = 12 for w = 1000.
                        uvGroups[uvIdx].size = do_pairing ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) << 2 : 16;
                        uvIdx++;
                        localSize++;
                        if (do_pairing && localSize == 1) {
                            if (prevMode == 2) {
                                secondRowCount++;
                                localOffset = pairStart - uvMbWStride;
                                nextMode = 3;
                            } else if (prevMode == 3) {
                                localOffset = pairStart + uvMbWStride;
                                nextMode = 2;
                                firstRowCount++;
                            } else {
                                nextMode = mode;
                                mode = prevMode;
                            }
                        } else if (localSize == 2) {
                            if (prevMode == 0 || prevMode == 3) {
                                localOffset = pairStart + uvMbWStride;
                                nextMode = 2;
                                firstRowCount++;
                            } else if (prevMode == 2) {
                                secondRowCount++;
                                localOffset = pairStart - uvMbWStride;
                                nextMode = 3;
                            } else {
                                nextMode = mode;
                                mode = prevMode;
                            }
                        } else if (localSize != 4) {
                            if (prevMode == 0) {
                                firstRowCount++;
                            } else if (prevMode == 2) {
                                secondRowCount++;
                            } else if (prevMode == 3) {
                                firstRowCount++;
                            }
                            if (secondRowCount >= tileCols && prevMode == 2) {
                                localOffset = pairStart - uvMbWStride;
                                nextMode = 3;
                            } else if (firstRowCount >= tileCols && prevMode == 3) {
                                localOffset = pairStart + uvMbWStride;
                                nextMode = 2;
                            } else {
                                localOffset += 4;
                                nextMode = mode;
                                mode = prevMode;
                            }
                        } else if (prevMode == 2) {
                            secondRowCount++;
                            localOffset += 4;
                            nextMode = mode;
                            mode = prevMode;
                        } else if (prevMode == 3) {
                            localOffset += 4;
                            firstRowCount++;
                            nextMode = mode;
                            mode = prevMode;
                        } else {
                            nextMode = mode;
                            mode = prevMode;
                        }
                    } else if (mode == 3) {
                        if (firstRowCount + 1 >= tileCols) {
                            do_pairing = alignUp(w, 16) < alignedW;
                        }
                        uvGroups[uvIdx].offset = localOffset;
                        uvGroups[uvIdx].size = do_pairing ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) << 2 : 16;
                        localOffset += 4;
                        nextMode = 1;
                        uvIdx++;
                        localSize++;
                        firstRowCount++;
                    } else if (mode == 2) {
                        if (secondRowCount + 1 >= tileCols) {
                            do_pairing = alignUp(w, 16) < alignedW;
                        }
                        uvGroups[uvIdx].offset = localOffset;
                        uvGroups[uvIdx].size = do_pairing ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) << 2 : 16;
                        localOffset += 4;
                        secondRowCount++;
                        uvIdx++;
                        nextMode = 1;
                        localSize++;
                    } else {
                        nextMode = mode;
                        mode = prevMode;
                    }
                    step++;
                    localSize &= 3;
                    prevMode = mode;
                    mode = nextMode;
                }
                uvOffset += uvMbWStride << 1;
                remainingUVTiles -= tilesPerRowPair;
                continue;
            }
            // Chroma tile rows cover 4 macroblock rows each; e.g. h = 400 gives mbh 25 and 7
            // chroma tile rows, so after 6 full rows 25 - 24 = 1 remains.
            int mbRows = mbh - uvIdx / tileCols * 4;
            boolean lastTilePartial = false;
            int col = 0;
            while (col < tileCols) {
                uvGroups[uvIdx].offset = uvOffset;
                uvGroups[uvIdx].partial = true;
                if (col + 1 == tileCols) {
                    lastTilePartial = alignUp(w, 16) < alignedW;
                }
                uvGroups[uvIdx].size = lastTilePartial ? (4 - ((alignedW - alignUp(w, 16)) >> 4)) * mbRows : mbRows * 4;
                uvIdx++;
                col++;
                uvOffset += 4;
            }
            remainingUVTiles -= tileCols;
        }
    }

    /**
     * Creates the TI YUV420PackedSemiPlanar to NV12 converter.
     */
    public YUV420PackedSemiPlanar64x32Tile2m8kaToNV12(int width, int height) {
        // buildGroups reads only its arguments, so it can run before the final fields are
        // assigned.
        buildGroups(width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * Converts a YUV420PackedSemiPlanar64x32Tile2m8ka frame to NV12.
     * 
     * @param src The tiled source frame.
     * @param dst The destination array for the rearranged Y and CbCr planes.
     */
    public void rearrangeTiles(byte[] src, byte[] dst) {
        int rowStride = this.width;
        // A chroma row holds halfWidth Cb/Cr pairs, 2 * halfWidth bytes, which equals width for
        // even widths.
        int halfWidth = this.width / 2;
        int alignedW = alignUp(this.width, 128);
        int alignedHeight = alignUp(height, 32);
        // Chroma data starts after the page aligned luma plane
        int currentSrcUVOffset = alignUp(alignedHeight * alignedW, 8192);
        // The chroma plane directly follows the luma plane. Whole tiles are written, so for widths
        // that are multiples of 16 dst needs width * (height + alignUp(height / 2, 64)) bytes.
        int currentDstUVOffset = this.width * height;
        // Recomputed exactly as in buildGroups, so yTiles and uvTiles equal the table lengths.
        int tileCols = alignedW >> 6;
        int yTileRows = height + 31 >> 5;
        int uvTileRows = height / 2 + 31 >> 5;
        int yTiles = tileCols * yTileRows;
        int uvTiles = tileCols * uvTileRows;
        final int mbw = this.width + 15 >> 4;
        final int mbh = height + 15 >> 4;
        final MbGroup[] yGroups = this.yGroups;
        final MbGroup[] uvGroups = this.uvGroups;
        int currentSrcYOffset = 0;
        // Copy Y
        for (int i = 0; i < yTiles; i++) {
            // Source tiles are read in storage order; the group table gives where each one lands.
            int mbOffset = yGroups[i].offset;
            int mbx = mbOffset % mbw;
            int mby = mbOffset / mbw;
            int mbRows;
            if (yGroups[i].partial) {
                // Same count buildGroups used for the leftover row, since i / tileCols is that
                // row's index.
                mbRows = mbh - i / tileCols * 2;
            } else {
                mbRows = 2;
            }
            // Bytes copied per line are macroblock columns times 16, which is 64 for a full tile,
            // cut at the picture's right edge.
            int rowPitch = Math.max(0, Math.min(yGroups[i].size / mbRows << 4, this.width - (mbx << 4)));
            // Each macroblock row of the tile is 16 source lines of 64 bytes; only rowPitch bytes
            // of a line are copied, but the source position advances the full 64.
            for (int y = 0; y < mbRows; y++) {
                // Index of the macroblock's top-left pixel in the linear plane: 16 * mbx + 16 *
                // mby * width.
                int dstBase = (mbx + mby * rowStride) << 4;
                for (int row = 0; row < 16; row++) {
                    System.arraycopy(src, currentSrcYOffset, dst, row * rowStride + dstBase, rowPitch);
                    currentSrcYOffset += 64;
                }
                mby++;
            }
            // Skip the unused rows of a partial tile
            currentSrcYOffset += (2 - mbRows) * 1024;
        }
        // Copy UV
        for (int i = 0; i < uvTiles; i++) {
            // Chroma uses the same macroblock grid, since each 16x16 luma macroblock has 8 lines
            // of 8 Cb/Cr pairs.
            int mbOffset = uvGroups[i].offset;
            int mbx = mbOffset % mbw;
            int mby = mbOffset / mbw;
            int mbRows;
            if (uvGroups[i].partial) {
                mbRows = mbh - i / tileCols * 4;
            } else {
                mbRows = 4;
            }
            // Macroblock columns to copy are size / rows, capped at the columns left in the
            // picture; e.g. w = 1000 and mbx 60 give min(12 / 4, 63 - 60) = 3.
            int mbCols = Math.max(0, Math.min(uvGroups[i].size / mbRows, mbw - mbx));
            int y = 0;
            while (y < mbRows) {
                int x = 0;
                int col = mbx;
                while (x < mbCols) {
                    int dstBase = (mby * halfWidth + col) << 3;
                    for (int row = 0; row < 8; row++) {
                        int dstIdx = currentDstUVOffset + (row * halfWidth + dstBase) * 2;
                        // Within the tile, macroblock column x starts 16 bytes in, and each line
                        // is 64 bytes.
                        int srcBase = (x << 4) + currentSrcUVOffset + (row << 6);
                        int srcIdx = 0;
                        // Copies the 16 bytes as they are, keeping the Cb and Cr order, up to the
                        // picture's right edge.
                        for (int k = 0; k < Math.min(16, this.width - (col << 4)); k += 2) {
                            int nextIdx = srcIdx + 1;
                            dst[dstIdx + k] = src[srcIdx + srcBase];
                            srcIdx = nextIdx + 1;
                            dst[dstIdx + k + 1] = src[nextIdx + srcBase];
                        }
                    }
                    x++;
                    col++;
                }
                y++;
                mby++;
                // One chroma macroblock row is 8 lines of 64 bytes, 512 bytes of the tile.
                currentSrcUVOffset += 512;
            }
            // Skip the unused rows of a partial tile
            currentSrcUVOffset = mbRows < 4 ? (4 - mbRows) * 64 * 8 + currentSrcUVOffset : currentSrcUVOffset;
        }
    }
}
