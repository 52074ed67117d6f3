/*
 * Models one creature on a MenuModel stage: its 16.16 fixed-point position, a state and heading
 * that choose its animation, hit points, and a chase mode aimed at another creature of the stage.
 * The stage is expected to call update with the elapsed time each tick and draw to paint it, while
 * movement, collision and damage code read computeDx, computeDy, the bound getters and the scale
 * helpers. Changes to state, heading, variant, chase mode or target go through refreshFrames,
 * which looks up up to three animation layer ids from per-kind tables. Flag 0x2000, set by
 * deactivate, stops both update and draw. State 3 is terminal, because setState and setHeading
 * ignore calls once it is reached.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature {
    /**
     * Only ever read; while true it enables the kind 16 frame table in refreshFrames and the
     * two-way variant toggle in chooseVariant.
     */
    private static boolean useAltTable = true;
    /**
     * Shared world that owns the map size, the creatures array, the frames array, the slot lists
     * and the AI callbacks used throughout.
     */
    private MenuModel stage;
    /**
     * Index 0 to 5 used by pickFrameRow (only 0 and 1 get their own rows), by update's alert and
     * think-delay rules, and cycled by chooseVariant.
     */
    private int variant;
    /**
     * Time since startChase; restarted whenever chase mode is entered or left.
     */
    private int chaseTime;
    /**
     * Chase mode flag; only startChase sets it and only stopChase clears it, and while it is set
     * chooseVariant makes no change.
     */
    private boolean engaged;
    /**
     * Index into stage.creatures or -1; setTargetIndex forces -1 when this creature is dead or a
     * negative index is given.
     */
    public int targetIndex;
    public int collidable;
    public int hitboxOn;
    public int boundWidth;
    public int frameWidth;
    public int frameHeight;
    public int boundHeight;
    public int slotIndex;
    public int kind;
    public int state;
    /**
     * Row-major map cell derived from the integer parts of posX and posY, recomputed by both
     * position setters.
     */
    public int cellIndex;
    public int posX;
    public int posY;
    /**
     * One of 0, 2, 4 or 6 in the shown callers; refreshFrames divides it by 2 to pick a table
     * column 0 to 3.
     */
    public int heading;
    public int hp;
    public int maxHp;
    public int speed;
    /**
     * Counts down in update; when flag 0x80000 is set and it reaches zero the creature re-thinks
     * and the timer is reloaded.
     */
    private int thinkTimer;
    /**
     * Bit set tested in many places: 0x2000 means deactivated, 0x40000 is set while chasing, and
     * 0x1000 and 8 say which stage slot lists hold this creature.
     */
    public int flags = 0;
    public int pendingTarget = -1;
    private int stunTimer;
    private int flashTimer = 0;
    public int frameA;
    public int frameATime;
    public int frameB;
    public int frameBTime;
    public int frameC;
    public int frameCTime;
    /**
     * Time since the last real state change; death handling compares it with 1000, 15000 and the
     * death animation length.
     */
    private int stateTime;
    private int idleTime;

    /**
     * Builds a creature at integer cell (x, y), then fills in flags, variant, state, collision
     * sizes and hit points by kind, refreshing the frames along the way.
     */
    public Creature(MenuModel stage, int kind, int x, int y) {
        this.stage = stage;
        this.kind = kind;
        // positions are 16.16 fixed point
        setPosX(x << 16 | 0x100);
        // setPosX ran while posY was still 0, so its cellIndex used row 0; setPosY recomputes it
        // with the real row. The 0x100 adds 1/256 of a cell to each coordinate.
        setPosY(y << 16 | 0x100);
        cellIndex = -1;
        // The -1 values differ from any real state or heading, so the setHeading(0) and setState
        // calls below always see a change and run refreshFrames.
        state = -1;
        heading = -1;
        setHeading(0);
        frameA = -1;
        frameB = -1;
        frameC = -1;
        setTargetIndex(-1);
        int flagMask;
        switch (kind) {
            case 0:
                flagMask = 134562378;
                break;
            case 16:
                flagMask = 134906954;
                break;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                flagMask = 4098;
                break;
            default:
                flagMask = 0;
                break;
        }
        flags = flagMask;
        // Runs after flags are assigned because chooseVariant tests flags 0x40 and 0x80; when
        // those tests do not apply it sets variant 0 and calls stopChase, which refreshes the
        // frames.
        chooseVariant(0);
        int initState;
        switch (kind) {
            case 2:
                initState = 9;
                break;
            default:
                initState = 0;
                break;
        }
        // Kind 2 starts in state 9 and every other kind in state 0; setState resets stateTime and
        // picks frames.
        setState(initState);
        Creature self = this;
        // Kinds 0 and 14 to 20 get equal bound and frame sizes, so getCenterX returns posX itself;
        // kinds 65 and 67 to 69 get zero frame sizes; other kinds keep 0.
        switch (kind) {
            case 0:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                self.collidable = 1;
                self.hitboxOn = 1;
                self.boundWidth = 26214;
                self.frameWidth = 26214;
                self.frameHeight = 26214;
                self.boundHeight = 26214;
                break;
            case 65:
            case 67:
            case 68:
            case 69:
                self.collidable = 1;
                self.hitboxOn = 1;
                self.boundWidth = 65535;
                self.frameWidth = 0;
                self.frameHeight = 0;
                self.boundHeight = 65535;
                break;
            default:
                break;
        }
        int startHp;
        // With applyHit removing 5000 a hit, kind 0 survives 9 hits and dies on the 10th, kind 16
        // dies on the 2nd, and the 999999 default needs 200.
        switch (kind) {
            case 0:
                startHp = 50000;
                break;
            case 16:
                startHp = 10000;
                break;
            default:
                startHp = 999999;
                break;
        }
        maxHp = startHp;
        hp = startHp;
        // Only kind 0 gets a nonzero speed, so computeDx and computeDy return 0 for every other
        // kind.
        speed = kind == 0 ? 200 : 0;
        refreshFrames();
    }

    /**
     * Paints link at (x, y) unless deactivated; the frame argument is turned into a frame index of
     * link before painting.
     */
    public final void draw(Graphics graphics, Link link, int x, int y, int frame) {
        if ((flags & 0x2000) != 0) {
            return;
        }
        link.setTick(0);
        // States 3, 4 and 7 play once and hold the last frame, others loop: with 4 frames, frame 6
        // gives 2 looping or 3 held. The modulo needs a positive frame count.
        link.setFrame(state != 3 && state != 4 && state != 7
                ? frame % link.getFrameCount()
                : Math.min(link.getFrameCount() - 1, frame));
        link.paint(graphics, x, y);
    }

    /**
     * Advances all timers by delta, then runs exactly one of two paths: death handling when hp is
     * at or below zero, or chase timing, periodic thinking and the flash countdown otherwise.
     */
    public final void update(int delta) {
        if ((flags & 0x2000) != 0) {
            return;
        }
        stateTime += delta;
        frameATime += delta;
        frameBTime += delta;
        frameCTime += delta;
        idleTime += delta;
        if (stunTimer > 0) {
            stunTimer -= delta;
        }
        // A kind 0 creature with a nonzero variant hands control to the stage AI on every live
        // tick.
        if (kind == 0 && variant != 0) {
            if (hp > 0) {
                stage.stepAi(this);
            }
        }
        if (hp <= 0) {
            Creature self = this;
            // With flag 0x40 the first dead tick only enters state 3, and after that only the
            // 15000 cap below can deactivate it.
            if ((flags & 0x40) != 0) {
                if (self.state != 3) {
                    self.stopChase();
                    self.setTargetIndex(-1);
                    self.stunTimer = 0;
                    self.setState(3);
                }
            } else if (self.state != 3) {
                self.stopChase();
                self.setTargetIndex(-1);
                self.stunTimer = 0;
                self.setState(3);
            } else if (self.state == 3 && (self.flags & 0x1000) != 0) {
                if ((self.flags & 0x2000) == 0
                        && (self.frameA < 0
                                || self.stage.frames[self.frameA] == null
                                || self.stateTime
                                        >= self.stage.frames[self.frameA]
                                                .getFrameCount())) {
                    self.deactivate();
                }
            } else if (self.state == 3 && self.stateTime > 1000
                    && (self.flags & 0x2000) == 0) {
                self.deactivate();
            }
            // Upper limit for every dead creature: anything still in state 3 after 15000 is
            // removed.
            if (self.state == 3
                    && self.stateTime > 15000
                    && (self.flags & 0x2000) == 0) {
                self.deactivate();
            }
            return;
        }
        if (engaged) {
            int dt = delta;
            Creature self = this;
            chaseTime += dt;
            if (self.variant == 1) {
                // Fires onAlert once per chase, on the tick that crosses 250: with delta 40,
                // chaseTime 240 to 280 triggers it and 280 to 320 does not.
                if (self.chaseTime - dt < 250 && self.chaseTime >= 250) {
                    self.stage.onAlert(self);
                }
                // Variant 1 chases end by themselves after 500; other variants stay in chase until
                // something calls stopChase.
                if (self.chaseTime > 500) {
                    self.stopChase();
                }
            }
        }
        thinkTimer -= delta;
        if ((flags & 0x80000) != 0 && thinkTimer <= 0) {
            Creature self = this;
            // Reloaded to 1000 plus Rng.next(1000), so creatures that start together drift apart
            // in when they think.
            thinkTimer = 1000 + Rng.next(1000);
            // A creature still in variant 0 moves on to another variant via chooseVariant(-1).
            if (self.variant == 0) {
                self.chooseVariant(-1);
            }
            int playerX = self.stage.creatures[0].posX;
            int playerY = self.stage.creatures[0].posY;
            // face the player along the dominant axis, sometimes the other one
            self.setHeading(
                    Math.abs(playerX - self.posX) > Math.abs(playerY - self.posY)
                                    && (Rng.next(20) < 15 || self.engaged)
                            ? playerX > self.posX ? 2 : 6
                            : playerY > self.posY ? 4 : 0);
            // A live target makes the creature attempt a chase on half of its thinks, and only
            // when stage.canAttack returns a value of 0 or more; otherwise it leaves chase mode.
            if (self.targetIndex >= 0
                    && self.stage.creatures[self.targetIndex].hp > 0) {
                self.flags |= 0x40000;
                if (Rng.next(2) == 0
                        && self.stage.canAttack(self, self.stage.creatures[self.targetIndex]) >= 0) {
                    self.startChase();
                    // These overrides shorten the next think to 500 for variants 1 and 2 and 1000
                    // for variant 3, replacing the random delay.
                    if (self.variant == 1) {
                        self.thinkTimer = 500;
                    }
                    if (self.variant == 2) {
                        self.thinkTimer = 500;
                    }
                    if (self.variant == 3) {
                        self.thinkTimer = 1000;
                    }
                } else {
                    self.stopChase();
                }
            } else {
                // Without a live target the decision is left to the stage AI.
                self.stage.stepAi(self);
            }
        }
        if (flashTimer > 0) {
            flashTimer -= delta;
            if (flashTimer <= 0) {
                flashTimer = 0;
                setState(1);
            }
        }
    }

    /**
     * Recomputes the three animation layer ids from kind, row and heading, and restarts a layer's
     * timer only when its id really changes.
     */
    private void refreshFrames() {
        int oldA = this.frameA;
        int oldB = this.frameB;
        int oldC = this.frameC;
        int newA;
        int newB;
        int newC;
        if (kind == 0) {
            // rows from pickFrameRow(), columns by heading / 2: {frameA, frameB[, frameC]}
            int[][][] table = new int[][][] {
                    {{0, 8}, {1, 9}, {2, 10}, {3, 11}},
                    {{4, 24}, {5, 25}, {6, 26}, {7, 27}},
                    {{531, 104}, {532, 105}, {533, 106}, {534, 107}},
                    new int[0][],
                    {{0, 12}, {1, 13}, {2, 14}, {3, 15}},
                    {{0, 16}, {1, 17}, {2, 18}, {3, 19}},
                    {{0, 20}, {1, 21}, {2, 22}, {3, 23}},
                    {{0, 76, 510}, {1, 77, 511}, {2, 78, 512}, {3, 79, 513}},
                    {{0, 76, 515}, {1, 77, 516}, {2, 78, 517}, {3, 79, 518}},
                    {{4, 28}, {5, 29}, {6, 30}, {7, 31}},
                    {{4, 32}, {5, 33}, {6, 34}, {7, 35}},
                    {{4, 36}, {5, 37}, {6, 38}, {7, 39}},
                    {{4, 76, 510}, {5, 77, 511}, {6, 78, 512}, {7, 79, 513}},
                    {{4, 76, 515}, {5, 77, 516}, {6, 78, 517}, {7, 79, 518}},
                    {{0, 80}, {1, 81}, {2, 82}, {3, 83}},
                    {{0, 40, 470}, {1, 43, 473}, {2, 46, 476}, {3, 49, 479}},
                    {{0, 41, 471}, {1, 44, 474}, {2, 47, 477}, {3, 50, 480}},
                    {{0, 42, 472}, {1, 45, 475}, {2, 48, 478}, {3, 51, 481}},
                    {{0, 52, 482}, {1, 55, 485}, {2, 58, 488}, {3, 61, 491}},
                    {{0, 53, 483}, {1, 56, 486}, {2, 59, 489}, {3, 62, 492}},
                    {{0, 54, 484}, {1, 57, 487}, {2, 60, 490}, {3, 63, 493}},
                    {{0, 64, 494}, {1, 67, 497}, {2, 70, 500}, {3, 73, 503}},
                    {{0, 65, 495}, {1, 68, 498}, {2, 71, 501}, {3, 74, 504}},
                    {{0, 66, 496}, {1, 69, 499}, {2, 72, 502}, {3, 75, 505}},
                    {{0, 80, 509}, {1, 81, 509}, {2, 82, 509}, {3, 83, 509}},
                    {{0, 80, 514}, {1, 81, 514}, {2, 82, 514}, {3, 83, 514}},
                    {{4, 80}, {5, 81}, {6, 82}, {7, 83}},
                    {{4, 40, 470}, {5, 43, 473}, {6, 46, 476}, {7, 49, 479}},
                    {{4, 41, 471}, {5, 44, 474}, {6, 47, 477}, {7, 50, 480}},
                    {{4, 42, 472}, {5, 45, 475}, {6, 48, 478}, {7, 51, 481}},
                    {{4, 52, 482}, {5, 55, 485}, {6, 58, 488}, {7, 61, 491}},
                    {{4, 53, 483}, {5, 56, 486}, {6, 59, 489}, {7, 62, 492}},
                    {{4, 54, 484}, {5, 57, 487}, {6, 60, 490}, {7, 63, 493}},
                    {{4, 64, 494}, {5, 67, 497}, {6, 70, 500}, {7, 73, 503}},
                    {{4, 65, 495}, {5, 68, 498}, {6, 71, 501}, {7, 74, 504}},
                    {{4, 66, 496}, {5, 69, 499}, {6, 72, 502}, {7, 75, 505}},
                    {{4, 80, 509}, {5, 81, 509}, {6, 82, 509}, {7, 83, 509}},
                    {{4, 80, 514}, {5, 81, 514}, {6, 82, 514}, {7, 83, 514}},
                    {{84, -1, -1}, {85, -1, -1}, {86, -1, -1}, {87, -1, -1}},
                    {{88, -1, -1}, {89, -1, -1}, {90, -1, -1}, {91, -1, -1}},
                    {{92, -1, -1}, {93, -1, -1}, {94, -1, -1}, {95, -1, -1}},
                    {{96, -1, -1}, {97, -1, -1}, {98, -1, -1}, {99, -1, -1}},
                    {{-1, 84, 509}, {-1, 85, 509}, {-1, 86, 509}, {-1, 87, 509}},
                    {{-1, 84, 514}, {-1, 85, 514}, {-1, 86, 514}, {-1, 87, 514}},
                    {{100, -1}, {101, -1}, {102, -1}, {103, -1}}
            };
            // Row choice depends on state, variant and chase mode; heading / 2 picks the column,
            // so heading must be even and between 0 and 6.
            int row = pickFrameRow();
            newA = table[row][heading / 2][0];
            newB = table[row][heading / 2][1];
            // When exactly one of frameA and frameB keeps its id, the other is stored here
            // directly, so the checks below see no change and its timer keeps running.
            if (this.frameA == newA) {
                this.frameB = newB;
            }
            if (this.frameB == newB) {
                this.frameA = newA;
            }
            // Two-entry cells have no third layer, so frameC becomes -1.
            if (table[row][heading / 2].length >= 3) {
                newC = table[row][heading / 2][2];
            } else {
                newC = -1;
            }
        } else if (useAltTable && kind == 16) {
            int[][][] table = new int[][][] {
                    {{208, 216}, {209, 217}, {210, 218}, {211, 219}},
                    {{212, 224}, {213, 225}, {214, 226}, {215, 227}},
                    {{531, 244}, {532, 245}, {533, 246}, {534, 247}},
                    new int[0][],
                    {{208, 220}, {209, 221}, {210, 222}, {211, 223}},
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    {{212, 228}, {213, 229}, {214, 230}, {215, 231}},
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    {{208, 232, 470}, {209, 235, 473}, {210, 238, 476}, {211, 241, 479}},
                    {{208, 233, 471}, {209, 236, 474}, {210, 239, 477}, {211, 242, 480}},
                    {{208, 234, 472}, {209, 237, 475}, {210, 240, 478}, {211, 243, 481}},
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    new int[0][],
                    {{212, 232, 470}, {213, 235, 473}, {214, 238, 476}, {215, 241, 479}},
                    {{212, 233, 471}, {213, 236, 474}, {214, 239, 477}, {215, 242, 480}},
                    {{212, 234, 472}, {213, 237, 475}, {214, 240, 478}, {215, 243, 481}}
            };
            int row = pickFrameRow();
            newA = table[row][heading / 2][0];
            newB = table[row][heading / 2][1];
            if (this.frameA == newA) {
                this.frameB = newB;
            }
            if (this.frameB == newB) {
                this.frameA = newA;
            }
            if (table[row][heading / 2].length >= 3) {
                newC = table[row][heading / 2][2];
            } else {
                newC = -1;
            }
        } else if (kind == 65) {
            if (state == 3) {
                newA = -1;
            } else {
                newA = 611;
            }
            newB = -1;
            newC = oldC;
        } else {
            newA = oldA;
            newB = oldB;
            newC = oldC;
        }
        // Only changed layers restart their timers, so a refresh with unchanged ids keeps the
        // animations where they are.
        if (newA != this.frameA) {
            this.frameA = newA;
            frameATime = 0;
        }
        if (newB != this.frameB) {
            this.frameB = newB;
            frameBTime = 0;
        }
        if (newC != this.frameC) {
            this.frameC = newC;
            frameCTime = 0;
        }
    }

    /**
     * State 0 and state 1 choose a row by variant (0 or 1) and chase mode, state 3 uses row 2, and
     * anything else, including variants 2 to 5, uses row 0.
     */
    private int pickFrameRow() {
        int row = 0;
        if (state == 0) {
            if (variant == 0) {
                if (engaged) {
                    row = 14;
                } else {
                    row = 0;
                }
            } else if (variant == 1) {
                if (engaged) {
                    row = 16;
                } else {
                    row = 4;
                }
            }
        } else if (state == 1) {
            if (variant == 0) {
                if (engaged) {
                    row = 26;
                } else {
                    row = 1;
                }
            } else if (variant == 1) {
                if (engaged) {
                    row = 28;
                } else {
                    row = 9;
                }
            }
        } else if (state == 3) {
            row = 2;
        }
        return row;
    }

    /**
     * Once state is 3 no further change is accepted; a change resets stateTime and refreshes the
     * frames, while a repeat of the current state does nothing.
     */
    public final void setState(int newState) {
        if (this.state == 3) {
            return;
        }
        // Only kind 0 can be in state 1, the only state in which computeDx and computeDy give
        // movement; other kinds get state 0 instead.
        if (newState == 1 && kind != 0) {
            newState = 0;
        }
        if (this.state != newState) {
            stateTime = 0;
            this.state = newState;
            refreshFrames();
        }
    }

    /**
     * Ignored in state 3; a real change re-applies the target while chasing and refreshes the
     * frames for the new column.
     */
    public final void setHeading(int heading) {
        if (state == 3) {
            return;
        }
        if (this.heading != heading) {
            this.heading = heading;
            if (engaged) {
                setTargetIndex(targetIndex);
            }
            refreshFrames();
        }
    }

    /**
     * A value from 0 to 5 is taken as given; any other value asks for the next variant, which kind
     * 0 and kind 16 compute differently and other kinds ignore.
     */
    public final void chooseVariant(int variant) {
        if (engaged) {
            return;
        }
        // Flag 0x40 without flag 0x80 forces variant 1 whatever was asked.
        if ((flags & 0x40) != 0 && (flags & 0x80) == 0) {
            this.variant = 1;
            stopChase();
            return;
        }
        if (variant >= 0 && variant < 6) {
            this.variant = variant;
        } else if (kind == 0) {
            this.variant = (this.variant + 1) % 6;
            // Skips variants whose stage.variantCounts entry is not positive: from variant 2 with
            // counts for 3 and 4 at zero it lands on 5. At least one count must be positive or
            // this loop never ends.
            while (stage.variantCounts[this.variant] <= 0) {
                this.variant = (this.variant + 1) % 6;
            }
        } else if (useAltTable && kind == 16) {
            if (this.variant == 0) {
                this.variant = 1;
            } else {
                this.variant = 0;
            }
        }
        // Leaves chase mode and refreshes the frames so the new variant's row is shown.
        stopChase();
    }

    /**
     * Enters chase mode unless already in it, restarting chaseTime and the animation timers and
     * setting flag 0x40000.
     */
    public final void startChase() {
        if (engaged) {
            return;
        }
        // State 2 is turned into state 0 before chasing starts.
        if (state == 2) {
            setState(0);
        }
        setTargetIndex(targetIndex);
        // Set before refreshFrames so pickFrameRow already picks the chase rows.
        engaged = true;
        refreshFrames();
        chaseTime = 0;
        frameATime = 0;
        frameBTime = 0;
        frameCTime = 0;
        flags |= 0x40000;
    }

    /**
     * Leaves chase mode if in it, then always refreshes the frames, so it also serves as a plain
     * frame refresh.
     */
    public final void stopChase() {
        if (engaged) {
            engaged = false;
            chaseTime = 0;
            frameATime = 0;
            frameBTime = 0;
            frameCTime = 0;
        }
        // Kind 0 keeps flag 0x40000 after a chase ends; other kinds lose it, so scaleMove and
        // scaleDamage return to their normal scaling.
        if (kind != 0) {
            flags &= ~0x40000;
        }
        refreshFrames();
    }

    /**
     * Horizontal step per move: only in state 1, -speed for heading 0 and +speed for heading 4,
     * else 0.
     */
    public final int computeDx() {
        if (state != 1) {
            return 0;
        }
        if (heading == 0) {
            return -speed;
        }
        if (heading == 4) {
            return speed;
        }
        return 0;
    }

    /**
     * Vertical step per move: only in state 1, -speed for heading 6 and +speed for heading 2, else
     * 0.
     */
    public final int computeDy() {
        if (state != 1) {
            return 0;
        }
        if (heading == 6) {
            return -speed;
        }
        if (heading == 2) {
            return speed;
        }
        return 0;
    }

    /**
     * With equal bound and frame sizes this is posX itself; kinds 65 and 67 to 69 give posX +
     * 32767.
     */
    public final int getCenterX() {
        return posX + boundWidth / 2 - frameWidth / 2;
    }

    public final int getCenterY() {
        return posY + boundHeight / 2 - frameHeight / 2;
    }

    /**
     * Returns the sum of the two widths, not a position: 26214 + 26214 = 52428 for kinds 0 and 14
     * to 20.
     */
    public final int getRight() {
        return frameWidth + boundWidth;
    }

    public final int getBottom() {
        return frameHeight + boundHeight;
    }

    /**
     * Unless flag 0x200000 is set, removes 5000 hp, stops at 0 instead of going negative, and
     * restarts idleTime.
     */
    public final void applyHit() {
        if ((flags & 0x200000) != 0) {
            return;
        }
        hp -= 5000;
        hp = Math.max(0, hp);
        idleTime = 0;
    }

    /**
     * Clamps posX into the map and returns false when clamping was needed; the value is stored and
     * cellIndex updated in both cases.
     */
    public final boolean setPosX(int posX) {
        boolean ok = true;
        // A map 10 cells wide allows posX from 0 to 10 * 65535 - 1 = 655349.
        int maxX = stage.map.getWidth() * 65535 - 1;
        if (posX < 0 || posX > maxX) {
            ok = false;
            posX = Math.max(0, Math.min(maxX, posX));
        }
        this.posX = posX;
        // Row times map width plus column: cell (3, 2) on a 10-wide map gives 2 * 10 + 3 = 23.
        cellIndex = (posY >> 16) * stage.map.getWidth() + (this.posX >> 16);
        return ok;
    }

    /**
     * Same clamping and cellIndex rule as setPosX, applied to the vertical axis and the map
     * height.
     */
    public final boolean setPosY(int posY) {
        boolean ok = true;
        int maxY = stage.map.getHeight() * 65535 - 1;
        if (posY < 0 || posY > maxY) {
            ok = false;
            posY = Math.max(0, Math.min(maxY, posY));
        }
        this.posY = posY;
        cellIndex = (this.posY >> 16) * stage.map.getWidth() + (posX >> 16);
        return ok;
    }

    /**
     * Only bit 1 of bits matters; it sets flag 0x800, and other bits are ignored.
     */
    public final void markSpecial(int bits) {
        if ((bits & 1) != 0) {
            flags |= 0x800;
        }
    }

    /**
     * Sets flag 0x2000 so update and draw return at once, then removes slotIndex from each stage
     * slot list that flags 8 and 0x1000 say it belongs to.
     */
    public final void deactivate() {
        flags |= 0x2000;
        if ((flags & 8) != 0) {
            stage.activeSlots = MenuModel.removeSlot(slotIndex, stage.activeSlots);
        }
        if ((flags & 0x1000) != 0) {
            stage.pendingSlots = MenuModel.removeSlot(slotIndex, stage.pendingSlots);
        }
    }

    /**
     * Kind 0 uses the larger screen side and other kinds the smaller, taking 2 * side / 24 with a
     * cap of 10: a 96 by 65 screen gives 8 for kind 0 and 5 for others.
     */
    public final int computeSpeedStep() {
        if (kind == 0) {
            return Math.min(10, 2 * Math.max(Platform.getScreenWidth(), Platform.getScreenHeight()) / 24);
        }
        return Math.min(10, 2 * Math.min(Platform.getScreenWidth(), Platform.getScreenHeight()) / 24);
    }

    /**
     * Gives one third of amount while flag 0x40000 is set and two thirds otherwise: 30 becomes 10
     * or 20, truncated toward zero.
     */
    public final int scaleMove(int amount) {
        if ((flags & 0x40000) != 0) {
            return amount / 3;
        }
        return (amount << 1) / 3;
    }

    /**
     * No damage while flag 0x40000 is set, otherwise a quarter, truncated: 10 gives 2.
     */
    public final int scaleDamage(int amount) {
        if ((flags & 0x40000) != 0) {
            return 0;
        }
        return amount / 4;
    }

    /**
     * A dead creature always ends with -1; any negative index is stored as -1; the frames are
     * refreshed in both live cases.
     */
    public final void setTargetIndex(int index) {
        if (hp <= 0) {
            this.targetIndex = -1;
            return;
        }
        this.targetIndex = index;
        if (this.targetIndex < 0) {
            refreshFrames();
            this.targetIndex = -1;
            return;
        }
        refreshFrames();
    }

    /**
     * False for kind 2, in state 3, and for a dead creature with flag 0x40; a dead creature
     * without that flag still returns true until update moves it to state 3.
     */
    public final boolean canAct() {
        if (kind == 2) {
            return false;
        }
        if (state == 3) {
            return false;
        }
        if ((flags & 0x40) != 0 && hp <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Codes 20 to 63 and 11 to 13 give -1, codes 14 to 19 all give 16, and any other code is
     * returned unchanged.
     */
    public static int normalizeCode(int code) {
        if (code != 58 && code != 59 && code != 60 && code != 61
                && code != 63 && code != 62) {
            switch (code) {
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    return -1;
                default:
                    // The rewrites run in order and later tests see earlier results: 18 becomes 17
                    // and then 16, and 25 becomes 22, then 21, and so returns -1.
                    if (code == 20) {
                        return -1;
                    }
                    if (code == 18) {
                        code = 17;
                    }
                    if (code == 15) {
                        code = 14;
                    }
                    if (code == 19) {
                        code = 17;
                    }
                    if (code == 17) {
                        code = 16;
                    }
                    if (code == 14) {
                        code = 16;
                    }
                    if (code == 24) {
                        code = 23;
                    }
                    if (code == 25) {
                        code = 22;
                    }
                    if (code == 23) {
                        code = 21;
                    }
                    if (code == 22) {
                        code = 21;
                    }
                    // Everything rewritten down to 21 (codes 21 to 25) is rejected here.
                    if (code == 21) {
                        return -1;
                    }
                    if (code != 12 && code != 11 && code != 13) {
                        return code;
                    }
                    return -1;
            }
        }
        return -1;
    }
}
