/**
 * Moves one unit sprite across the map and picks its animations. handleEvent switches among a
 * resting pose, walking to a point and playing a scripted move from Game.board. moveTo turns the
 * current and target pixel positions into a line of tile waypoints, and interpolatePath later
 * slides posX and posY along them against the shared clock. moveTo must run before
 * interpolatePath, which reads the pathX, pathY and pathCount it leaves.
 */
public final class UnitMover {
    /**
     * Draws the unit; handleEvent sets its animation, group, transform and looping.
     */
    public ProgressBar sprite;
    /**
     * Current pixel position, written by interpolatePath and by the board-driven events.
     */
    int posX;
    int posY;
    private int destX;
    private int destY;
    int direction;
    int ownerId;
    int unitId;
    /**
     * Last handled event: 0 rest, 1 walking toward a point, 2 scripted board move.
     */
    int state;
    /**
     * Four slots indexed by facing; -1 in a slot, or a null array, means no walk animation is set.
     */
    public int[] walkAnimations;
    public int[] walkDirections;
    private int[] pathTileX;
    private int[] pathTileY;
    private int[] pathX;
    private int[] pathY;
    int pathCount;
    int row;
    int col;
    int frame;
    int timer;
    public boolean moving;
    /**
     * -1 means none; otherwise it is played when the unit comes to rest, ahead of any board rest
     * pose.
     */
    public int pendingAnim;
    public boolean waiting;
    public boolean idle;
    public boolean loopPendingAnim;
    public static CacheEntry pool;
    /**
     * Shared time base for interpolatePath, read by every mover.
     */
    public static int clock;

    public final void handleEvent(int event, int first, int second) {
        switch (event) {
            case 0:
                this.idle = true;
                // The rest pose comes from row 0 of the board tables at this unit's index; a unit
                // not found only gets idle set and the state change.
                if ((second = Game.board.findIndex(this.unitId)) != -1) {
                    if (this.pendingAnim != -1) {
                        this.sprite.setAnimation(this.pendingAnim);
                        this.sprite.setLooping(this.loopPendingAnim);
                        this.frame = 0;
                    } else {
                        if (Game.board.restPoseFlags[0][second] == 0) {
                            if (this.pendingAnim != -1) {
                                this.sprite.setAnimation(this.pendingAnim);
                                this.sprite.setLooping(this.loopPendingAnim);
                                this.frame = 0;
                            } else {
                                this.moving = false;
                            }
                        } else {
                            this.sprite.setAnimation(Game.board.animationIds[0][second][0]);
                            this.sprite.setGroup(Game.board.groups[0][second][0]);
                            this.frame = 0;
                            this.direction = Decoder.directions[Game.board.dirIndexes[0][second][0]];
                            this.sprite.setTransform(this.direction);
                            // With first non-zero the path is rebuilt toward the rest position and
                            // the position is set there at once.
                            if (first != 0) {
                                this.moveTo(Game.board.startXs[0][second][0], Game.board.startYs[0][second][0]);
                                this.posX = Game.board.startXs[0][second][0];
                                this.posY = Game.board.startYs[0][second][0];
                            }
                        }
                    }
                }

                this.state = event;
                break;
            case 1:
                // moveTo returns true when the unit already stands on the target; only otherwise
                // does walking start with a 1000 timer.
                if (!this.moveTo(first, second)) {
                    this.timer = 1000;
                    this.state = 1;
                    // pick the facing from the dominant axis of the remaining distance
                    int facing;
                    // Walk slots: 3 for moving right, 2 for left, 1 for down, 0 for up, chosen
                    // along the larger distance; ties go to the vertical axis.
                    if ((facing = this.walkAnimations == null ? -1 : (Math.abs(this.posX - first) > Math.abs
                            (this.posY - second) ? (this.posX < first ? 3 : 2) : this.posY < second ? 1 : 0)) != -1
                            && this.walkAnimations[facing] != -1) {
                        // From (10,10) toward (50,20) the x distance 40 beats 10 and x grows, so
                        // slot 3 is used.
                        this.sprite.setAnimation(this.walkAnimations[facing]);
                        this.sprite.setTransform(Decoder.directions[this.walkDirections[facing]]);
                        this.sprite.setLooping(true);
                    }
                }
                break;
            case 2:
                // first is a board row; second becomes the column holding this unit's id.
                second = 0;

                // Looks up this unit's id in the row; if it is missing, nothing changes.
                while (second < Game.board.unitIds[first].length && Game.board.unitIds[first][second] != this.unitId) {
                    ++second;
                }

                if (second != Game.board.unitIds[first].length) {
                    this.row = first;
                    this.col = second;
                    // A zero move flag turns movement on; a non-zero one leaves moving as it was.
                    if (Game.board.moveFlags[this.row][this.col][0] == 0) {
                        this.moving = true;
                    }

                    this.sprite.setAnimation(Game.board.animationIds[this.row][this.col][0]);
                    if (Game.board.animationIds[this.row][this.col][0] == 38) {
                        Sound.play(218104253);
                    }

                    this.direction = Decoder.directions[Game.board.dirIndexes[this.row][this.col][0]];
                    this.sprite.setTransform(this.direction);
                    this.frame = 0;
                    this.state = event;
                    this.sprite.setGroup(Game.board.groups[this.row][this.col][0]);
                    // frame was just reset, so the position jumps to the scripted start for entry
                    // 0 and the path runs to entry 0's destination.
                    this.posX = Game.board.startXs[this.row][this.col][this.frame];
                    this.posY = Game.board.startYs[this.row][this.col][this.frame];
                    this.moveTo(Game.board.destXs[this.row][this.col][this.frame], Game.board.destYs[this.row][this
                            .col][this.frame]);
                    this.idle = Game.board.idleFlags[this.row][this.col][0];
                }
        }

    }

    /**
     * Splits duration evenly across the segments and returns true once the last point is reached.
     * With 3 points and 1000, each segment gets 500; an elapsed 750 gives step 1 and places the
     * unit halfway between points 1 and 2.
     */
    final boolean interpolatePath(int startTime, int duration) {
        int elapsed;
        if (this.pathCount == 1) {
            this.posX = this.pathX[0];
            this.posY = this.pathY[0];
            return true;
        } else if ((elapsed = clock - startTime) < 0) {
            return false;
        } else {
            duration /= this.pathCount - 1;
            int step;
            if ((step = elapsed / duration) >= this.pathCount - 1) {
                this.posX = this.pathX[this.pathCount - 1];
                this.posY = this.pathY[this.pathCount - 1];
                return true;
            } else {
                int fromX = this.pathX[step];
                int fromY = this.pathY[step];
                int toX = this.pathX[step + 1];
                int toY = this.pathY[step + 1];
                this.posX = fromX + (toX - fromX) * (elapsed - step * duration) / duration;
                this.posY = fromY + (toY - fromY) * (elapsed - step * duration) / duration;
                return false;
            }
        }
    }

    /**
     * Walks tiles from start to end with a Bresenham line, adding one waypoint per step on the
     * longer axis. With tile size 16, (8,8) to (40,8) covers tiles 0 to 2 and gives (8,8), (16,0),
     * (40,8).
     */
    public final boolean moveTo(int x, int y) {
        this.destX = x;
        this.destY = y;
        int startX = this.posX;
        int startY = this.posY;
        int endX = this.destX;
        int endY = this.destY;
        int tileX = startX / Decoder.tileSize;
        int tileY = startY / Decoder.tileSize;
        int endTileX = endX / Decoder.tileSize;
        int endTileY = endY / Decoder.tileSize;
        this.pathCount = 0;
        int dx = Math.abs(tileX - endTileX);
        int dy = Math.abs(tileY - endTileY);
        int dx2 = dx << 1;
        int dy2 = dy << 1;
        int stepX = endTileX > tileX ? 1 : endTileX == tileX ? 0 : -1;
        int stepY = endTileY > tileY ? 1 : endTileY == tileY ? 0 : -1;
        this.addWaypoint(tileX, tileY);
        // Bresenham line walk over the tile grid
        int error;
        int correction;
        if (dx >= dy) {
            error = dy2 - dx;
            correction = dy2 - dx2;

            while (dx-- != 0) {
                if (error <= 0) {
                    error += dy2;
                } else {
                    error += correction;
                    tileY += stepY;
                }

                tileX += stepX;
                this.addWaypoint(tileX, tileY);
            }
        } else {
            error = dx2 - dy;
            correction = dx2 - dy2;

            while (dy-- != 0) {
                if (error <= 0) {
                    error += dx2;
                } else {
                    error += correction;
                    tileX += stepX;
                }

                tileY += stepY;
                this.addWaypoint(tileX, tileY);
            }
        }

        // Waypoints become tile-corner pixels; the first and last are then replaced by the exact
        // start and end.
        for (int i = 0; i < this.pathCount; ++i) {
            this.pathX[i] = this.pathTileX[i] * Decoder.tileSize;
            this.pathY[i] = this.pathTileY[i] * Decoder.tileSize;
        }

        this.pathX[0] = startX;
        this.pathY[0] = startY;
        this.pathX[this.pathCount - 1] = endX;
        this.pathY[this.pathCount - 1] = endY;
        // posX and posY are not changed here, so true means the unit already stands on the target.
        if (this.posX == x && this.posY == y) {
            return true;
        }

        return false;
    }

    /**
     * The sprite's group data is loaded first; the path arrays hold 25 waypoints, which covers 24
     * tile steps along the longer axis.
     */
    public UnitMover(int unitId, int group, int ownerId) {
        this.unitId = unitId;
        this.ownerId = ownerId;
        LevelLoader.loadGroup(group, 0);
        this.sprite = new ProgressBar();
        this.sprite.setLooping(true);
        this.sprite.setGroup(group);
        this.moving = true;
        this.pendingAnim = -1;
        this.pathTileX = new int[25];
        this.pathTileY = new int[25];
        this.pathX = new int[25];
        this.pathY = new int[25];
    }

    /**
     * Skips a tile equal to the previous one; the first waypoint is always stored.
     */
    private void addWaypoint(int tileX, int tileY) {
        if (this.pathCount == 0 || this.pathTileX[this.pathCount - 1] != tileX || this.pathTileY[this.pathCount - 1]
                != tileY) {
            this.pathTileX[this.pathCount] = tileX;
            this.pathTileY[this.pathCount] = tileY;
            ++this.pathCount;
        }
    }
}
