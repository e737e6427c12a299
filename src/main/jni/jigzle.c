/* libjigzle: PuzzleFactory.nativeCreatePuzzle and Chunk.nativeMakePieceImage. */
#include "graphics.h"
