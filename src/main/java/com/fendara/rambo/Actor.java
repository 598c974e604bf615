/*
 * Runs every on-screen game object as an Actor, a node in the circular doubly linked list that
 * starts and ends at GameScreen.spriteHead. The list order is also the draw order. A behaviour is
 * chosen by type and variant and split across two methods. setState enters a state: it sets
 * timers, velocities and animation sequences, and spawns other actors. update runs once per frame:
 * it checks hits, advances the animation, counts timers down and calls setState on each
 * transition, then adds velocity to a position kept in fixed point with 8 fractional bits.
 * takeDamage moves an actor into state 2 or 3, and destroy or unlink takes it out of the list.
 * Spawning code creates an actor, sets its position and calls setState(-1) before inserting it;
 * type 4 needs the position set first, because its -1 entry copies spawnX.
 */
package com.fendara.rambo;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Bit set tested by this class. Bit 1 mirrors the sprite and flips movement. Bit 4 skips
     * update entirely. Bit 8 hides the sprite. Bit 256 is set once the anchor has been on screen.
     * Bit 512 makes destroy count the actor as an enemy. Bit 1024 exempts the actor from being
     * removed when it leaves the view.
     */
    public int flags;
    /**
     * Neighbour links in the circular list; both stay null until the actor is inserted.
     * insertAfter and insertBefore on an actor whose links are null do nothing.
     */
    protected Actor next = null;
    protected Actor prev = null;
    /**
     * Second actor whose position update pins to this actor's anchor at the end of every frame;
     * spawnChild also inserts children after it so they draw above both.
     */
    private Actor attached = null;
    /**
     * Back-reference to a spawning actor. Type 13 reads its state every frame and type 26 follows
     * its anchor. Type 4 points it at itself to mark that its parts were already created.
     */
    private Actor owner = null;
    /**
     * Index into ImageEntry.entries; it also selects the branch used in setState, update and
     * destroy.
     */
    public int type;
    /**
     * Subtype within a type. For type 3, the low nibble picks the pickup kind and sequence row,
     * and a non-zero high nibble picks the alternate landed sequences.
     */
    public int variant = 0;
    public Animation animation;
    /**
     * Fixed point with 8 fractional bits, so pixel = posX >> 8; setPosition(10, 20) stores 2560
     * and 5120.
     */
    public int posX;
    public int posY;
    /**
     * Fixed-point x recorded by setPosition, which type 4 restores each time it re-enters state
     * -1.
     */
    private int spawnX;
    /**
     * Added to the position at the end of every update, in the same fixed-point units; 768 moves 3
     * pixels per frame and 192 moves 0.75.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Per-state countdown. A test of timer-- == 0 fires on the (timer + 1)th update, so 15 fires
     * after 16 frames. A test of --timer == 0 fires after exactly timer updates.
     */
    private int timer;
    /**
     * Meaning depends on type. It is the missile cycle index for types 2 and 27 and the count of
     * live parts for type 4. It holds bombs left for type 8 and a bitmask of occupied soldier
     * slots for type 16. It holds the slot bit for a type 6 spawned by type 16, the flash column
     * for type 18, and a saved x speed for type 13.
     */
    private int counter;
    /**
     * Mostly a target column in pixels relative to scrollX. For type 3 it is the landing height
     * above the bottom of the screen, for type 14 the y row that ends a fall, and for type 18 the
     * y row of its flashes.
     */
    public int offset;
    /**
     * Counter whose use depends on type. It is the frames until the next helper for type 8 and the
     * soldiers still to release for type 16. Type 2 variant 1 toggles it between 0 and 1.
     */
    private int spawnCount;
    private int health;
    /**
     * Current behaviour state. -1 is the entry state. takeDamage uses 2 for hurt and 3 for dying
     * or collected. Several types turn -1 into 0 or 5 inside setState.
     */
    private int state;

    /**
     * A type outside ImageEntry's range returns at once, so the field keeps its default of 0 and
     * animation stays null; a null image entry likewise leaves animation null.
     */
    Actor(int type) {
        if (type < 0 || type >= ImageEntry.count) {
            return;
        }
        this.type = type;
        if (ImageEntry.entries[this.type] != null) {
            this.animation = ImageEntry.entries[this.type].newAnimation();
            this.animation.setSequence(0);
        }
    }

    /**
     * Splices this actor out by joining its neighbours; its own next and prev are left as they
     * are, so a list walk holding it can still step to next. The actor must currently be linked.
     */
    private void unlink() {
        this.next.prev = this.prev;
        this.prev.next = this.next;
    }

    /**
     * Places actor directly after this one, which makes it draw later and therefore on top. The
     * new node's links are set first so the two neighbour updates can go through them.
     */
    public final void insertAfter(Actor actor) {
        if (this.next != null) {
            actor.next = this.next;
            actor.prev = this;
            actor.next.prev = actor;
            actor.prev.next = actor;
        }
    }

    /**
     * Places actor directly before this one so it draws underneath; does nothing when this actor
     * is not linked.
     */
    public final void insertBefore(Actor actor) {
        if (this.prev != null) {
            actor.next = this;
            actor.prev = this.prev;
            actor.next.prev = actor;
            actor.prev.next = actor;
        }
    }

    /**
     * Converts pixels to fixed point and records the same x as spawnX.
     */
    public final void setPosition(int x, int y) {
        this.spawnX = (this.posX = x << 8);
        this.posY = y << 8;
    }

    /**
     * Tests whether the sprite box touches the screen at all. An actor with no animation always
     * counts as touching it. With flag 1 (mirrored) the box extends left from the anchor.
     */
    private boolean overlapsView() {
        // Box edges are inclusive pixel columns. Unmirrored, an anchor at x 100 with boxX 10,
        // boxWidth 20 and scrollX 0 gives left 110 and right 129. With flag 1 the right edge is
        // computed first, as the anchor minus boxX.
        if (this.animation == null) {
            return true;
        }
        int left;
        int right;
        if ((this.flags & 1) != 0) {
            right = (this.posX >> 8) - this.animation.boxX - GameCanvas.battle.scrollX;
            left = right - this.animation.boxWidth - 1;
        } else {
            left = (this.posX >> 8) + this.animation.boxX - GameCanvas.battle.scrollX;
            right = left + this.animation.boxWidth - 1;
        }
        int top = (this.posY >> 8) + this.animation.boxY - GameCanvas.battle.scrollY;
        int bottom = top + this.animation.boxHeight - 1;
        // True when any part of the inclusive box lies in [0, screenWidth-1] by [0,
        // screenHeight-1]; update uses its negation as "wholly out of view".
        return (right >= 0) && (left <= GameScreen.screenWidth - 1) && (bottom >= 0) && (top <= GameScreen.screenHeight - 1);
    }

    /**
     * Tests only the anchor pixel, with half-open ranges: with scrollX 0 a column of screenWidth-1
     * is on screen and screenWidth is not. An actor can therefore overlap the view while this
     * returns false.
     */
    public final boolean isOnScreen() {
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        return x >= GameCanvas.battle.scrollX && x < GameCanvas.battle.scrollX + GameScreen.screenWidth && y >= GameCanvas.battle.scrollY && y < GameCanvas.battle.scrollY + GameScreen.screenHeight;
    }

    /**
     * Stores the new state, then runs that state's entry actions for this type. Case -1 does
     * one-time setup and often rewrites state to 0 or 5, then breaks into the shared code for that
     * target state. Cases that return skip the shared tail.
     */
    final void setState(int state) {
        this.state = state;
        switch (this.type) {
            case 0:
                switch (this.state) {
                    case -1:
                        // Type 0 builds a type 5 variant 1 at its own pixel position and links it
                        // directly after itself. update then keeps it pinned by anchor, and
                        // spawnChild places blasts after it.
                        this.attached = new Actor(5);
                        this.attached.variant = 1;
                        this.attached.owner = this;
                        this.attached.setPosition(this.posX >> 8, this.posY >> 8);
                        this.attached.setState(-1);
                        this.insertAfter(this.attached);
                        this.health = 5;
                        this.state = 0;
                        break;
                    case 0:
                        break;
                    case 2:
                        this.animation.setSequence(1);
                        return;
                    case 3:
                        this.animation.setSequence(1);
                        // The type 10 child is a blast that, while its animation runs, damages
                        // overlapping actors in update.
                        this.spawnChild(10, 1);
                        if (this.attached != null) {
                            this.attached.setState(3);
                        }
                        // With the timer-- == 0 test in update, the dying type 0 is destroyed with
                        // 5 points after 16 frames.
                        this.timer = 15;
                        return;
                    default:
                        return;
                }
                this.animation.setSequence(0);
                break;
            case 1:
                switch (this.state) {
                    case -1:
                        // Type 1 takes two hits: the first puts it in state 2, the second brings
                        // health to 0 and state 3.
                        this.health = 2;
                        this.state = 0;
                        break;
                    case 0:
                        break;
                    case 2:
                        // Variant v uses sequence 2v when idle and 2v+1 when hurt; variant 2 uses
                        // 4 and 5. update returns to state 0 after 8 frames.
                        this.animation.setSequence((this.variant << 1) + 1);
                        this.timer = 8;
                        return;
                    case 3:
                        // The dying type 1 leaves a blast and removes itself at once, with no
                        // score and no activeEnemies change.
                        this.spawnChild(10, 0);
                        this.unlink();
                        return;
                    default:
                        return;
                }
                this.animation.setSequence(this.variant << 1);
                return;
            case 2:
            case 27:
                switch (this.variant) {
                    case 0:
                        switch (this.state) {
                            case -1:
                                // Starts at 3 pixels per frame; update holds that speed only until
                                // the actor reaches its offset column and then drops to 192.
                                this.velocityX = 768;
                                this.health = 10;
                                this.counter = 0;
                                this.state = 0;
                                break;
                            case 0:
                                break;
                            case 1: {
                                Actor missile;
                                (missile = new Actor(13)).setPosition((this.posX >> 8) + this.animation.anchorX, (this.posY >> 8) + this.animation.anchorY);
                                // The missile starts at this actor's animation anchor and inherits
                                // its x speed. Its offset is the screen centre shifted by counter:
                                // with screenWidth 176, counter 0, 1 and 2 give columns 28, 88 and
                                // 148.
                                missile.setState(-1);
                                missile.owner = this;
                                missile.velocityX = this.velocityX;
                                missile.offset = GameCanvas.screenWidth >> 1;
                                if (this.counter == 0) {
                                    missile.offset -= 60;
                                } else if (this.counter == 2) {
                                    missile.offset += 60;
                                }
                                this.insertAfter(missile);
                                if (this.counter == 0) {
                                    // Only the first shot of each three-shot cycle also sends in a
                                    // type 1 variant 2, placed one frame width past the right edge
                                    // of the view and 15 pixels below this actor.
                                    Actor helper;
                                    (helper = new Actor(1)).variant = 2;
                                    helper.setState(-1);
                                    helper.setPosition(GameCanvas.battle.scrollX + GameCanvas.screenWidth + helper.animation.frameWidth, (this.posY >> 8) + 15);
                                    this.insertAfter(helper);
                                }
                                // counter cycles 0, 1, 2 and wraps to 0 after the third missile,
                                // so state 0 can tell whether a cycle has just ended.
                                this.counter++;
                                if (this.counter == 3) {
                                    this.counter = 0;
                                }
                                this.animation.setSequence(2);
                                return;
                            }
                            case 2:
                                this.timer = 10;
                                this.animation.setSequence(1);
                                return;
                            case 3:
                                this.spawnChild(10, 2);
                                this.timer = 20;
                                this.animation.setSequence(1);
                                return;
                            default:
                                return;
                        }
                        // Reached from -1 and 0. After a full cycle (counter back at 0) the pause
                        // before the next shot is 80 frames, otherwise 4.
                        if (this.counter == 0) {
                            this.timer = 80;
                        } else {
                            this.timer = 4;
                        }
                        this.animation.setSequence(0);
                        break;
                    case 1:
                        switch (this.state) {
                            case -1:
                                // Variant 1 is kept when it leaves the view (flag 1024), has 50
                                // health and begins in state 5, the approach phase.
                                this.flags |= 1024;
                                this.health = 50;
                                this.state = 5;
                                break;
                            case 0:
                                // State 0 for variant 1 slows to 192 and uses the same 80-or-4
                                // pause as variant 0.
                                this.velocityX = 192;
                                if (this.counter == 0) {
                                    this.timer = 80;
                                } else {
                                    this.timer = 4;
                                }
                                this.animation.setSequence(0);
                                return;
                            case 1: {
                                Actor missile;
                                (missile = new Actor(13)).setPosition((this.posX >> 8) + this.animation.anchorX, (this.posY >> 8) + this.animation.anchorY);
                                missile.setState(-1);
                                missile.owner = this;
                                missile.velocityX = this.velocityX;
                                missile.offset = GameCanvas.screenWidth >> 1;
                                if (this.counter == 0) {
                                    missile.offset -= 60;
                                } else if (this.counter == 2) {
                                    missile.offset += 60;
                                }
                                boolean ok = true;
                                // For type 27, the missile is placed after the first type 2
                                // actor that is present, so it is drawn above it.
                                if (this.type == 27) {
                                    // missiles go after the type 2 actor so they are drawn over it
                                    for (Actor other = GameScreen.spriteHead.next; other != GameScreen.spriteHead; other = other.next) {
                                        if (other.type == 2) {
                                            other.insertAfter(missile);
                                            ok = false;
                                            break;
                                        }
                                    }
                                }
                                // ok stays true when no type 2 was found or this actor is type 2,
                                // so the missile then goes directly after this actor.
                                if (ok) {
                                    this.insertAfter(missile);
                                }
                                this.counter++;
                                if (this.counter == 3) {
                                    this.counter = 0;
                                }
                                this.animation.setSequence(2);
                                return;
                            }
                            case 2:
                                // The hurt state also resets speed to 192. After 10 frames, update
                                // sends variant 1 to state 6 rather than back to 0.
                                this.velocityX = 192;
                                this.timer = 10;
                                this.animation.setSequence(1);
                                return;
                            case 3:
                                this.spawnChild(10, 2);
                                this.timer = 20;
                                this.animation.setSequence(1);
                                return;
                            case 5:
                                break;
                            case 6:
                                // State 6 is the withdraw phase; the 30 frames are counted only
                                // while the actor is outside the view.
                                this.timer = 30;
                                this.animation.setSequence(0);
                                return;
                            default:
                                return;
                        }
                        // Shared tail for states -1 and 5: approach at 3 pixels per frame, or 1.5
                        // for type 27, with the missile cycle reset.
                        this.velocityX = 768;
                        if (this.type == 27) {
                            this.velocityX >>= 1;
                        }
                        this.counter = 0;
                        this.animation.setSequence(0);
                        return;
                    default:
                        break;
                }
                return;
            case 3:
                switch (this.state) {
                    case -1:
                        // A type 3 falls at 1.5 pixels per frame and stays in state -1 until
                        // update sees it reach its landing row. Its animation does not advance
                        // while falling.
                        this.animation.setSequence(this.variant & 0xF);
                        this.velocityY = 384;
                        this.health = 1;
                        return;
                    case 0: {
                        this.velocityY = 0;
                        // Subtraction binds tighter than the shift, so the row is screenHeight -
                        // offset pixels; the y is snapped to that row on landing.
                        this.posY = GameCanvas.screenHeight - this.offset << 8;
                        // Landed sequence is 4n + 2, plus 2 when the high nibble is set. Variant
                        // 0x11 has n = 1, so it lands on sequence 8.
                        int v = ((this.variant & 0xF) << 2) + 2;
                        if ((this.variant & 0xF0) != 0) {
                            v += 2;
                        }
                        this.animation.setSequence(v);
                        return;
                    }
                    case 3: {
                        // State 3 applies the pickup. Kind 0 calls GameCanvas.resetHealth and kind
                        // 1 adds 3 shield capped at 9, so 8 becomes 9. The 6-frame timer then
                        // removes it 7 frames later.
                        this.timer = 6;
                        int v4 = this.variant & 0xF;
                        switch (v4) {
                            case 0:
                                GameCanvas.resetHealth();
                                break;
                            case 1:
                                if ((GameCanvas.shield += 3) > 9) {
                                    GameCanvas.shield = 9;
                                }
                                break;
                            default:
                                break;
                        }
                        // Collected sequence is 4n + 3, plus 2 only when a high-nibble pickup had
                        // already landed (velocityY 0); a pickup caught while falling keeps the
                        // plain sequence.
                        int v5 = (v4 << 2) + 3;
                        if (this.velocityY == 0 && (this.variant & 0xF0) != 0) {
                            v5 += 2;
                        }
                        this.animation.setSequence(v5);
                        this.velocityY = 0;
                        break;
                    }
                    case 4:
                        this.velocityY = 0;
                        this.posY = GameCanvas.screenHeight - this.offset << 8;
                        return;
                    default:
                        break;
                }
                return;
            case 4:
                switch (this.state) {
                    case -1:
                        // Type 4 is kept off screen and restarts from spawnX with no speed. update
                        // then slides posX toward its target column, with timer as the step size.
                        this.flags |= 1024;
                        this.posX = this.spawnX;
                        this.velocityX = 0;
                        if (this.owner == null) {
                            // The first entry creates four type 26 parts with variants 0 to 3,
                            // linked before it so they draw underneath. counter holds the number
                            // of live parts, and owner = this stops later -1 entries from creating
                            // more.
                            for (int i = 0; i < 4; i++) {
                                Actor part;
                                (part = new Actor(26)).variant = i;
                                part.owner = this;
                                part.setState(-1);
                                this.insertBefore(part);
                            }
                            this.counter = 4;
                            this.owner = this;
                        }
                        // 1536 is the first slide step in fixed point (6 pixels per frame); update
                        // shrinks it each frame.
                        this.timer = 1536;
                        this.animation.setSequence(0);
                        return;
                    case 0:
                        this.animation.setSequence(0);
                        this.velocityX = 0;
                        // Snaps to the target column; the shift applies to the whole sum scrollX +
                        // offset.
                        this.posX = GameCanvas.battle.scrollX + this.offset << 8;
                        this.timer = 20;
                        return;
                    case 1: {
                        // State 1 drops the attached actor and releases two type 12 bombs, 57
                        // pixels to each side of the anchor and 6 pixels above it.
                        if (this.attached != null) {
                            this.attached.unlink();
                            this.attached = null;
                        }
                        this.animation.setSequence(0);
                        Actor leftBomb;
                        (leftBomb = new Actor(12)).setState(-1);
                        leftBomb.setPosition((this.posX >> 8) - 57, (this.posY >> 8) - 6);
                        this.insertAfter(leftBomb);
                        Actor rightBomb;
                        (rightBomb = new Actor(12)).setState(-1);
                        rightBomb.setPosition((this.posX >> 8) + 57, (this.posY >> 8) - 6);
                        this.insertAfter(rightBomb);
                        this.timer = 100;
                        return;
                    }
                    case 3:
                        if (this.attached != null) {
                            this.attached.unlink();
                        }
                        // Dying, type 4 sinks at 96 per frame (0.375 pixels) for the 20-frame
                        // countdown that update ends with destroy(500).
                        this.velocityY = 96;
                        this.animation.setSequence(1);
                        this.spawnChild(10, 2);
                        this.timer = 20;
                        break;
                    case 4:
                        // State 4 waits 41 frames, given the timer-- test, before update moves to
                        // state 1.
                        this.timer = 40;
                        return;
                    default:
                        break;
                }
                return;
            case 5:
            case 6:
            case 7:
            case 21:
            case 22:
            case 23:
                switch (this.variant) {
                    case 0:
                        switch (this.state) {
                            case -1:
                                // Entry speeds by type pair: 5 and 21 run at 1728, 6 and 22 at
                                // 1152, others at 576, which is 6.75, 4.5 or 2.25 pixels per
                                // frame. Flag 1 reverses the direction.
                                this.health = 1;
                                if (this.type == 5 || this.type == 21) {
                                    this.velocityX = 1728;
                                } else if (this.type == 6 || this.type == 22) {
                                    this.velocityX = 1152;
                                } else {
                                    this.velocityX = 576;
                                }
                                if ((this.flags & 1) != 0) {
                                    this.velocityX = -this.velocityX;
                                }
                                this.animation.setSequence(0);
                                // A random start frame keeps a group of these from animating in
                                // step.
                                this.animation.setFrame(GameCanvas.randomInt(0, this.animation.frameTotal - 1));
                                break;
                            case 0: {
                                // Standing still, the wait before firing is 16 minus the random
                                // frame; frame 5 gives timer 11, which fires after 12 updates.
                                this.velocityX = 0;
                                this.animation.setSequence(2);
                                int frame = GameCanvas.randomInt(0, this.animation.frameTotal - 1);
                                this.animation.setFrame(frame);
                                this.timer = 16 - frame;
                                break;
                            }
                            case 1:
                                this.animation.setSequence(5);
                                // Entering state 1 costs the player 4. update re-enters state 1
                                // each time the sequence finishes, so the damage repeats once per
                                // loop.
                                GameCanvas.battle.damagePlayer(4);
                                break;
                            case 3:
                                this.velocityX = 0;
                                // Dying variants 0, 1 and 2 spawn a type 9 shot and play their
                                // death sequence; update destroys them with 10 points when it
                                // ends.
                                this.shoot();
                                this.animation.setSequence(6);
                                return;
                            default:
                                return;
                        }
                        break;
                    case 1:
                        switch (this.state) {
                            case -1:
                                this.health = 1;
                                this.animation.setSequence(7);
                                break;
                            case 0:
                                this.timer = 20;
                                break;
                            case 1:
                                this.animation.setSequence(8);
                                GameCanvas.battle.damagePlayer(4);
                                break;
                            case 3:
                                // Clearing the owner's attached link stops the owner from pinning
                                // this actor, and stops spawnChild from inserting through it.
                                if (this.owner != null) {
                                    this.owner.attached = null;
                                }
                                this.shoot();
                                this.animation.setSequence(6);
                                return;
                            default:
                                return;
                        }
                        break;
                    case 2:
                        switch (this.state) {
                            // Variant 2 sets no velocity; update moves it by stepping posX, and
                            // takeDamage ignores it while it is in this state.
                            case -1:
                                this.health = 1;
                                this.animation.setSequence(9);
                                break;
                            case 0:
                                this.animation.setSequence(11);
                                this.timer = 16;
                                break;
                            case 1:
                                this.animation.setSequence(12);
                                GameCanvas.battle.damagePlayer(4);
                                break;
                            case 3:
                                this.shoot();
                                this.animation.setSequence(13);
                                return;
                            case 4:
                                // State 4 plays sequence 10 once; update goes to state 0 when it
                                // finishes.
                                this.animation.setSequence(10);
                                break;
                            default:
                                return;
                        }
                        break;
                    case 3:
                        switch (this.state) {
                            // Variant 3 starts like variant 0 but sets no speed here, because
                            // update steps posX directly; its firing sequence 1 releases a
                            // grenade.
                            case -1:
                                this.health = 1;
                                this.animation.setSequence(0);
                                this.animation.setFrame(GameCanvas.randomInt(0, this.animation.frameTotal - 1));
                                break;
                            case 0: {
                                this.animation.setSequence(2);
                                int frame = GameCanvas.randomInt(0, this.animation.frameTotal - 1);
                                this.animation.setFrame(frame);
                                this.timer = 20 - frame;
                                break;
                            }
                            case 1:
                                this.animation.setSequence(1);
                                break;
                            case 3:
                                this.shoot();
                                this.animation.setSequence(6);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                // Cleared on every entry; only state 6 turns ping-pong playback back on.
                this.animation.pingPong = false;
                switch (this.state) {
                    case -1:
                        this.flags |= 1024;
                        this.health = 50;
                        // The first type 1 helper comes after 100 updates, then one every 400.
                        this.spawnCount = 100;
                        this.state = 5;
                        break;
                    case 0:
                        this.animation.setSequence(2);
                        this.timer = 10;
                        return;
                    case 1: {
                        // Each bomb uses one of the three set by state 4; when update sees counter
                        // 0 after a drop it moves to state 6.
                        this.counter--;
                        this.animation.setSequence(3);
                        Actor bomb;
                        (bomb = new Actor(12)).setState(-1);
                        bomb.setPosition((this.posX >> 8) + this.animation.anchorX, (this.posY >> 8) + this.animation.anchorY);
                        this.insertAfter(bomb);
                        return;
                    }
                    case 2:
                        // Hurt and dying both stop the actor; the dying state ends in destroy(600)
                        // after 20 frames.
                        this.velocityX = 0;
                        this.animation.setSequence(4);
                        this.timer = 10;
                        return;
                    case 3:
                        this.velocityX = 0;
                        this.animation.setSequence(4);
                        this.spawnChild(10, 2);
                        this.timer = 20;
                        return;
                    case 4:
                        this.animation.setSequence(1);
                        this.counter = 3;
                        return;
                    case 5:
                        break;
                    case 6:
                        this.animation.pingPong = true;
                        this.animation.setSequence(2);
                        this.timer = 30;
                        return;
                    default:
                        return;
                }
                // Shared tail for states -1 and 5. It approaches at 1152 toward a random column
                // inside a 90-pixel band centred on the screen. With screenWidth 176 the band
                // starts at 43.
                this.animation.setSequence(0);
                this.velocityX = 1152;
                this.offset = (GameCanvas.screenWidth - 90 >> 1) + GameCanvas.randomInt(0, 90);
                break;
            case 12:
                switch (this.state) {
                    case -1:
                        // Type 12 is exempt from off-screen removal; update waits for sequence 4
                        // to finish, then launches it upward at 3 pixels per frame.
                        this.flags |= 1024;
                        this.animation.setSequence(4);
                        return;
                    case 0:
                        // Each re-entry of state 0 sets 12 frames before update steps the sequence
                        // again.
                        this.timer = 12;
                        return;
                    case 3:
                        // The type 11 explosion only plays; update excludes type 11 from damaging
                        // others.
                        this.spawnChild(11, 0);
                        this.unlink();
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (this.state) {
                    case -1:
                        // Type 13 first rises, and update adds another -384 each frame, so it
                        // climbs faster until it leaves the view.
                        this.flags |= 1024;
                        this.velocityY = -384;
                        this.animation.setSequence(0);
                        return;
                    case 0:
                        // After its pause, the missile re-enters at the top of the view in its
                        // offset column. It takes back the x speed saved in counter and falls at 3
                        // pixels per frame.
                        this.posX = GameCanvas.battle.scrollX + this.offset << 8;
                        this.posY = GameCanvas.battle.scrollY << 8;
                        this.velocityX = this.counter;
                        this.velocityY = 768;
                        this.animation.setSequence(1);
                        return;
                    case 3:
                        this.spawnChild(11, 0);
                        this.unlink();
                        break;
                    case 4:
                        // Saves the launch x speed in counter and stops for 10 frames before the
                        // drop.
                        this.counter = this.velocityX;
                        this.velocityY = 0;
                        this.velocityX = 0;
                        this.timer = 10;
                        return;
                    default:
                        break;
                }
                return;
            case 14:
                switch (this.state) {
                    case -1:
                        // Variant 1 starts on sequence 3 and climbs twice as fast, and update
                        // steps its sequence down. Variant 0 starts on sequence 0 and steps up.
                        if (this.variant == 1) {
                            this.animation.setSequence(3);
                            this.velocityY = -1536;
                        } else {
                            this.animation.setSequence(0);
                            this.velocityY = -768;
                        }
                        this.flags |= 1024;
                        this.state = 0;
                        break;
                    case 0:
                        break;
                    case 3:
                        this.spawnChild(10, 0);
                        this.unlink();
                        return;
                    default:
                        return;
                }
                // Shared by -1 and 0: 12 frames between sequence steps.
                this.timer = 12;
                break;
            case 15:
            case 20:
                switch (this.state) {
                    case -1:
                        if (this.type == 15) {
                            // Type 15 attaches a type 7 after itself (drawn on top), type 20 a
                            // type 23 before itself (drawn beneath); both attached actors use
                            // variant 1.
                            this.attached = new Actor(7);
                            this.insertAfter(this.attached);
                        } else {
                            this.attached = new Actor(23);
                            this.insertBefore(this.attached);
                        }
                        this.attached.variant = 1;
                        this.attached.owner = this;
                        this.attached.setPosition(this.posX >> 8, this.posY >> 8);
                        this.attached.setState(-1);
                        this.health = 5;
                        this.state = 0;
                        break;
                    case 0:
                        break;
                    case 2:
                        // Variant v uses sequences 3v (idle), 3v+1 (hurt) and 3v+2 (dying);
                        // variant 1 uses 3, 4 and 5.
                        this.animation.setSequence(this.variant * 3 + 1);
                        this.timer = 10;
                        return;
                    case 3:
                        // Death also sets the attached actor to state 3, so it dies with this one.
                        this.spawnChild(10, 3);
                        this.animation.setSequence(this.variant * 3 + 2);
                        if (this.attached != null) {
                            this.attached.setState(3);
                        }
                        return;
                    default:
                        return;
                }
                this.animation.setSequence(this.variant * 3);
                break;
            case 16:
                switch (this.state) {
                    case -1:
                        // Type 16 drives in at 6 pixels per frame, facing by flag 1. It has 50
                        // health and can release 10 soldiers, and it starts in state 4 with an
                        // open spawn timer and no slots taken.
                        if ((this.flags & 1) == 0) {
                            this.velocityX = 1536;
                        } else {
                            this.velocityX = -1536;
                        }
                        this.health = 50;
                        this.counter = 0;
                        this.spawnCount = 10;
                        this.timer = 0;
                        this.state = 4;
                        break;
                    case 0:
                        this.animation.setSequence(0);
                        return;
                    case 2:
                        // The hurt sequence is 1 while parked and 3 while still moving.
                        if (this.velocityX == 0) {
                            this.animation.setSequence(1);
                            return;
                        }
                        this.animation.setSequence(3);
                        return;
                    case 3:
                        this.animation.setSequence(1);
                        this.spawnChild(10, 2);
                        this.timer = 20;
                        return;
                    case 4:
                        break;
                    default:
                        return;
                }
                this.animation.setSequence(2);
                break;
            case 17:
                switch (this.state) {
                    case -1:
                        this.health = 5;
                        this.animation.setSequence(0);
                        return;
                    case 0:
                        this.animation.setSequence(0);
                        // State 0 waits 30 frames, then state 1 deals damage on its first frame
                        // and every 21 frames after.
                        this.timer = 30;
                        return;
                    case 1:
                        this.animation.setSequence(1);
                        this.timer = 0;
                        return;
                    case 2:
                        this.animation.setSequence(2);
                        this.timer = 10;
                        return;
                    case 3:
                        this.spawnChild(11, 0);
                        // Type 17 is removed as soon as it dies, with 30 points, leaving an
                        // explosion behind.
                        this.destroy(30);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                switch (this.state) {
                    case -1:
                        this.animation.setSequence(0);
                        this.counter = 40;
                        return;
                    case 0: {
                        // Type 18 hides itself. Each entry to state 0 adds a visible type 19 at
                        // column counter, which damages what it overlaps. With screenWidth 176 the
                        // flashes land at columns 40, 80, 120 and 160 before update removes it.
                        this.flags |= 8;
                        this.timer = 2;
                        Actor flash;
                        (flash = new Actor(19)).animation.setSequence(0);
                        flash.setPosition(GameCanvas.battle.scrollX + this.counter, this.offset);
                        this.insertAfter(flash);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 24:
            case 25:
                switch (this.state) {
                    case -1:
                        // 30 health with a random start frame; setDirectionSpeed gives 1.5 pixels
                        // per frame for type 24 and 0.75 for type 25.
                        this.health = 30;
                        this.setDirectionSpeed();
                        this.animation.setSequence(0);
                        this.animation.setFrame(GameCanvas.randomInt(0, this.animation.frameTotal - 1));
                        return;
                    case 0:
                        this.timer = 30;
                        this.animation.setSequence(0);
                        return;
                    case 1: {
                        this.timer = 0;
                        this.animation.setSequence(1);
                        int frame = GameCanvas.randomInt(0, this.animation.frameTotal - 1);
                        this.animation.setFrame(frame);
                        return;
                    }
                    case 2:
                        // Hurt stops the walk; update restores the speed when state 0 resumes.
                        this.velocityX = 0;
                        this.animation.setSequence(2);
                        return;
                    case 3:
                        this.velocityX = 0;
                        this.shoot();
                        this.animation.setSequence(3);
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                switch (this.state) {
                    case -1:
                        // Each boss part is exempt from off-screen removal and has 50 health of
                        // its own.
                        this.flags |= 1024;
                        this.health = 50;
                        this.state = 0;
                        break;
                    case 0:
                        break;
                    case 1:
                        // Attack uses sequence 3v+2 starting at frame v, and hurt 3v+1; variant 2
                        // uses 8 from frame 2, and 7.
                        this.animation.setSequence(this.variant * 3 + 2);
                        this.animation.setFrame(this.variant);
                        this.timer = 0;
                        return;
                    case 2:
                        this.animation.setSequence(this.variant * 3 + 1);
                        return;
                    case 3:
                        // Decrementing the owner's part count is how type 4 learns a part is gone;
                        // at 0 its update enters the dying state.
                        this.owner.counter--;
                        this.unlink();
                        return;
                    default:
                        return;
                }
                this.animation.setSequence(this.variant * 3);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the actor. When flag 512 is set, activeEnemies drops even for 0 points, and a
     * positive score also credits a vehicle or soldier by type, 5 power and the points.
     */
    private void destroy(int points) {
        if ((this.flags & 512) != 0) {
            GameCanvas.battle.activeEnemies--;
            if (points > 0) {
                switch (this.type) {
                    case 0:
                    case 2:
                    case 4:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 20:
                    case 27:
                        GameCanvas.vehiclesDestroyed++;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        GameCanvas.soldiersDestroyed++;
                        break;
                }
                // Score is capped at 99999: 99990 plus 30 gives 100020, which is stored as 99999.
                if ((GameCanvas.score += points) >= 100000) {
                    GameCanvas.score = 99999;
                }
                // Power grows by 5 per credited kill, capped at 200.
                if ((GameCanvas.power += 5) > 200) {
                    GameCanvas.power = 200;
                }
            }
        }
        this.unlink();
    }

    public final void update() {
        // Flag 4 freezes the actor completely, including movement and the off-screen check.
        if ((this.flags & 4) != 0) {
            return;
        }
        // The label lets type 26 leave the switch without reaching its trailing setState(0).
        behavior:
        switch (this.type) {
            case 0: {
                // Hit and damage are applied before the animation advances, so a transition to
                // state 2 this frame already sees the new sequence.
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                boolean animationDone = this.animation.advance();
                switch (this.state) {
                    case 2:
                        if (animationDone) {
                            this.setState(0);
                        }
                        break;
                    case 3:
                        if (this.timer-- == 0) {
                            this.destroy(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1:
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                this.animation.advance();
                switch (this.state) {
                    case 2:
                        // The hurt pose lasts exactly 8 updates.
                        if (--this.timer == 0) {
                            this.setState(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 27:
                switch (this.variant) {
                    case 0: {
                        // The checkHit result is not used for types 2 and 27 in variant 0.
                        GameCanvas.battle.checkHit(this);
                        boolean ok = true;
                        // While the speed is still 768, it is kept until the next-frame column
                        // passes offset; from then on ok is true and the speed is 192. Because 192
                        // is below 768, the first test never passes again.
                        if (this.velocityX >= 768) {
                            this.velocityX = 768;
                            if ((this.posX + this.velocityX >> 8) - GameCanvas.battle.scrollX <= this.offset) {
                                ok = false;
                            }
                        }
                        if (ok) {
                            this.velocityX = 192;
                        }
                        boolean animationDone = this.animation.advance();
                        switch (this.state) {
                            case 0:
                                // The shot timer runs only once the approach is over.
                                if (ok && --this.timer == 0) {
                                    this.setState(1);
                                }
                                break;
                            case 1:
                                if (animationDone) {
                                    this.setState(0);
                                }
                                break;
                            case 2:
                                if (--this.timer == 0) {
                                    this.setState(0);
                                }
                                break;
                            case 3:
                                if (--this.timer == 0) {
                                    this.destroy(30);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        GameCanvas.battle.checkHit(this);
                        boolean animationDone = this.animation.advance();
                        switch (this.state) {
                            case 0:
                                if (--this.timer == 0) {
                                    this.setState(1);
                                }
                                break;
                            case 1:
                                if (animationDone) {
                                    // After the last missile of a cycle, a type 3 pickup (variant
                                    // 0x11, kind 1) is sent in at the right edge, to land 45
                                    // pixels above the bottom. For type 27 this is skipped while
                                    // any type 2 is still listed.
                                    if (this.counter == 0) {
                                        boolean ok = true;
                                        if (this.type == 27) {
                                            for (Actor other = GameScreen.spriteHead.next; other != GameScreen.spriteHead; other = other.next) {
                                                if (other.type == 2) {
                                                    ok = false;
                                                }
                                            }
                                        }
                                        if (ok) {
                                            Actor bonus;
                                            (bonus = new Actor(3)).variant = 17;
                                            bonus.offset = 45;
                                            bonus.setPosition(GameCanvas.battle.scrollX + GameCanvas.screenWidth, GameCanvas.battle.scrollY);
                                            bonus.setState(-1);
                                            this.insertAfter(bonus);
                                        }
                                        this.setState(6);
                                    } else {
                                        this.setState(0);
                                    }
                                }
                                break;
                            case 2:
                                if (--this.timer == 0) {
                                    this.setState(6);
                                }
                                break;
                            case 3:
                                if (--this.timer == 0) {
                                    this.destroy(300);
                                }
                                break;
                            case 5:
                                // The approach ends when the anchor column, relative to scrollX,
                                // reaches offset.
                                if ((this.posX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                                    this.setState(0);
                                }
                                break;
                            case 6:
                                // While any of its box is in view it brakes by 96 per frame (48
                                // for type 27), so velocityX turns negative and it backs out. Once
                                // out of view it holds 192 and counts timer down to return to
                                // state 5.
                                if (this.overlapsView()) {
                                    if (this.type == 27) {
                                        this.velocityX -= 48;
                                        break;
                                    }
                                    this.velocityX -= 96;
                                    break;
                                }
                                this.velocityX = 192;
                                if (this.spawnCount == 0) {
                                    this.spawnCount = 1;
                                } else {
                                    this.spawnCount = 0;
                                }
                                if (--this.timer == 0) {
                                    this.setState(5);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3: {
                // A pickup does not animate while falling. Its health of 1 means a single hit
                // takes it to state 3, which applies the pickup.
                boolean animationDone = false;
                if (this.state != -1) {
                    animationDone = this.animation.advance();
                }
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                switch (this.state) {
                    case -1:
                        // The pickup lands once posY reaches the row screenHeight - offset. Plain
                        // pickups play the landing sequence first (state 4), and high-nibble
                        // pickups go straight to state 0.
                        if (this.posY >= GameCanvas.screenHeight - this.offset << 8) {
                            if ((this.variant & 0xF0) == 0) {
                                this.setState(4);
                            } else {
                                this.setState(0);
                            }
                        }
                        break;
                    case 3:
                        // Removed 7 frames after collection.
                        if (this.timer-- == 0) {
                            this.unlink();
                        }
                        break;
                    case 4:
                        if (animationDone) {
                            this.setState(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4:
                this.animation.advance();
                // Losing the last part sends the boss into state 3 once; the state test keeps this
                // from restarting the death countdown.
                if (this.counter == 0 && this.state != 3) {
                    this.setState(3);
                }
                switch (this.state) {
                    case -1: {
                        // slide towards the target column, slowing down on the way
                        int v = GameCanvas.battle.scrollX + this.offset << 8;
                        int cur = this.posX;
                        // rate is the step in fixed point. The position moves toward v by rate
                        // without passing it, and the next step is 24 smaller, down to 192. From
                        // 1536 the floor is reached after 56 frames.
                        int rate = this.timer;
                        int pos;
                        if (cur > v) {
                            pos = cur - rate;
                            if (pos < v) {
                                pos = v;
                            }
                        } else if (cur < v) {
                            pos = cur + rate;
                            if (pos > v) {
                                pos = v;
                            }
                        } else {
                            pos = cur;
                        }
                        this.posX = pos;
                        if (this.posX == v) {
                            this.setState(0);
                            break;
                        }
                        this.timer -= 24;
                        if (this.timer < 192) {
                            this.timer = 192;
                        }
                        break;
                    }
                    case 0:
                        // Holds 21 frames at the column, then enters state 4.
                        if (this.timer-- == 0) {
                            this.setState(4);
                        }
                        break;
                    case 1:
                        // Accelerates to the right by 96 per frame until the whole box is out of
                        // view, then re-enters state -1 to slide back from spawnX.
                        this.velocityX += 96;
                        if (!this.overlapsView()) {
                            this.setState(-1);
                        }
                        break;
                    case 3:
                        // Destroyed with 500 points 21 frames after its last part is gone.
                        if (this.timer-- == 0) {
                            this.destroy(500);
                        }
                        break;
                    case 4:
                        if (this.timer-- == 0) {
                            this.setState(1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 21:
            case 22:
            case 23:
                switch (this.variant) {
                    case 0: {
                        if (GameCanvas.battle.checkHit(this)) {
                            this.takeDamage(1);
                        }
                        boolean animationDone = this.animation.advance();
                        switch (this.state) {
                            case -1:
                                // Walks until the next-frame column reaches offset, from the left
                                // when unmirrored and from the right when mirrored.
                                if ((this.flags & 1) == 0) {
                                    if ((this.posX + this.velocityX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                                        this.setState(0);
                                    }
                                    break;
                                }
                                if ((this.posX + this.velocityX >> 8) - GameCanvas.battle.scrollX <= this.offset) {
                                    this.setState(0);
                                }
                                break;
                            case 0:
                                if (this.timer-- == 0) {
                                    this.setState(1);
                                }
                                break;
                            case 1:
                                // Restarting state 1 at the end of the firing sequence repeats its
                                // entry actions, including the damage.
                                if (animationDone) {
                                    this.setState(1);
                                }
                                break;
                            case 3:
                                if (animationDone) {
                                    // A soldier released by type 16 clears its own slot bit in the
                                    // carrier so a new one can be spawned there. Counter 3 XOR
                                    // slot 2 leaves 1.
                                    if (this.owner != null && this.owner.type == 16) {
                                        this.owner.counter ^= this.counter;
                                    }
                                    this.destroy(10);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.battle.checkHit(this)) {
                            this.takeDamage(1);
                        }
                        boolean animationDone = this.animation.advance();
                        switch (this.state) {
                            case -1:
                                // Waits until flag 256 shows it has appeared on screen.
                                if ((this.flags & 256) != 0) {
                                    this.setState(0);
                                }
                                break;
                            case 0:
                                if (this.timer-- == 0) {
                                    this.setState(1);
                                }
                                break;
                            case 1:
                                if (animationDone) {
                                    this.setState(1);
                                }
                                break;
                            case 3:
                                if (animationDone) {
                                    this.destroy(10);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.battle.checkHit(this)) {
                            this.takeDamage(1);
                        }
                        boolean animationDone = this.animation.advance();
                        switch (this.state) {
                            case -1: {
                                int step;
                                // Variant 2 moves by stepping posX directly: 2.25 pixels per frame
                                // for type 5, 1.5 for the others.
                                if (this.type == 5) {
                                    step = 576;
                                } else {
                                    step = 384;
                                }
                                if ((this.flags & 1) == 0) {
                                    this.posX += step;
                                    if ((this.posX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                                        this.setState(4);
                                    }
                                    break;
                                }
                                this.posX -= step;
                                if ((this.posX >> 8) - GameCanvas.battle.scrollX <= this.offset) {
                                    this.setState(4);
                                }
                                break;
                            }
                            case 0:
                                if (this.timer-- == 0) {
                                    this.setState(1);
                                }
                                break;
                            case 1:
                                if (animationDone) {
                                    this.setState(1);
                                }
                                break;
                            case 3:
                                if (animationDone) {
                                    this.destroy(10);
                                }
                                break;
                            case 4:
                                if (animationDone) {
                                    this.setState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: {
                        if (GameCanvas.battle.checkHit(this)) {
                            this.takeDamage(1);
                        }
                        boolean animationDone = this.animation.advance();
                        switch (this.state) {
                            case -1: {
                                int step;
                                // Same step sizes as variant 0's velocities, applied directly to
                                // posX.
                                if (this.type == 5 || this.type == 21) {
                                    step = 1728;
                                } else if (this.type == 6 || this.type == 22) {
                                    step = 1152;
                                } else {
                                    step = 576;
                                }
                                if ((this.flags & 1) == 0) {
                                    this.posX += step;
                                    if ((this.posX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                                        this.setState(0);
                                    }
                                    break;
                                }
                                this.posX -= step;
                                if ((this.posX >> 8) - GameCanvas.battle.scrollX <= this.offset) {
                                    this.setState(0);
                                }
                                break;
                            }
                            case 0:
                                if (this.timer-- == 0) {
                                    this.setState(1);
                                }
                                break;
                            case 1:
                                if (animationDone) {
                                    this.setState(0);
                                    break;
                                }
                                // Checked every update while the firing sequence is on frame 4;
                                // the grenade starts at the anchor.
                                if (this.animation.sequenceFrame == 4) {
                                    Actor grenade;
                                    (grenade = new Actor(14)).setState(-1);
                                    grenade.setPosition((this.posX >> 8) + this.animation.anchorX, (this.posY >> 8) + this.animation.anchorY);
                                    this.insertAfter(grenade);
                                }
                                break;
                            case 3:
                                if (animationDone) {
                                    this.destroy(10);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8: {
                // Helper countdown; the new type 1 variant 1 starts one frame width past the right
                // edge of the view.
                if (--this.spawnCount == 0) {
                    Actor helper;
                    (helper = new Actor(1)).variant = 1;
                    helper.setState(-1);
                    helper.setPosition(GameCanvas.battle.scrollX + GameCanvas.screenWidth + helper.animation.frameWidth, (this.posY >> 8) + 15);
                    this.insertAfter(helper);
                    this.spawnCount = 400;
                }
                GameCanvas.battle.checkHit(this);
                boolean animationDone = this.animation.advance();
                // Braking in states 4 and 0: from 1152, 96 per frame reaches the 192 floor in 10
                // frames.
                if (this.state == 4 || this.state == 0) {
                    if (this.velocityX > 192) {
                        this.velocityX -= 96;
                    } else {
                        this.velocityX = 192;
                    }
                }
                switch (this.state) {
                    case 0:
                        if (--this.timer == 0) {
                            this.setState(1);
                        }
                        break;
                    case 1:
                        if (animationDone) {
                            // With bombs left it waits in state 0 for 10 frames and drops another;
                            // when none are left it withdraws.
                            if (this.counter == 0) {
                                this.setState(6);
                            } else {
                                this.setState(0);
                            }
                        }
                        break;
                    case 2:
                        if (--this.timer == 0) {
                            this.setState(6);
                        }
                        break;
                    case 3:
                        if (--this.timer == 0) {
                            this.destroy(600);
                        }
                        break;
                    case 4:
                        if (animationDone) {
                            this.setState(0);
                        }
                        break;
                    case 5:
                        // Approach ends when the next-frame column reaches the random offset.
                        if ((this.posX + this.velocityX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                            this.setState(4);
                        }
                        break;
                    case 6:
                        // Same withdraw pattern as type 2 variant 1: brake while any of the box is
                        // in view, then hold 192 and count 30 frames back to state 5.
                        if (this.overlapsView()) {
                            this.velocityX -= 96;
                            break;
                        }
                        this.velocityX = 192;
                        if (--this.timer == 0) {
                            this.setState(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9:
                // A type 9 shot is removed when its animation ends.
                if (this.animation.advance()) {
                    this.unlink();
                }
                break;
            case 10:
            case 11:
            case 19:
                // All three are removed when their animation ends; types 10 and 19 also hit every
                // other listed actor while it plays.
                if (this.animation.advance()) {
                    this.unlink();
                    break;
                }
                if (this.type != 11) {
                    // blasts damage every other actor whose box they overlap
                    for (Actor other = GameScreen.spriteHead.next; other != GameScreen.spriteHead; other = other.next) {
                        // Types 9, 10, 18 and 19 are never damaged here. takeDamage ignores states
                        // 2 and 3, so an actor already hurt is not hit again every frame.
                        if (other != this) {
                            switch (other.type) {
                                case 9:
                                case 10:
                                case 18:
                                case 19:
                                    break;
                                default: {
                                    int x = this.posX;
                                    int y = this.posY;
                                    boolean overlap;
                                    if (this.animation != null && other.animation != null) {
                                        int minX;
                                        int maxX;
                                        if ((this.flags & 1) != 0) {
                                            // Mirrored, the hit box is negated and shifted by 1, so
                                            // its right edge gives the minimum. The boxes are
                                            // inclusive on both ends.
                                            minX = (x >> 8) - this.animation.getHitRight() + 1;
                                            maxX = (x >> 8) - this.animation.getHitLeft() + 1;
                                        } else {
                                            minX = (x >> 8) + this.animation.getHitLeft();
                                            maxX = (x >> 8) + this.animation.getHitRight();
                                        }
                                        int minY = (y >> 8) + this.animation.getHitTop();
                                        int maxY = (y >> 8) + this.animation.getHitBottom();
                                        int otherMinX;
                                        int otherMaxX;
                                        if ((other.flags & 1) != 0) {
                                            otherMinX = (other.posX >> 8) - other.animation.getHitRight() + 1;
                                            otherMaxX = (other.posX >> 8) - other.animation.getHitLeft() + 1;
                                        } else {
                                            otherMinX = (other.posX >> 8) + other.animation.getHitLeft();
                                            otherMaxX = (other.posX >> 8) + other.animation.getHitRight();
                                        }
                                        int otherMinY = (other.posY >> 8) + other.animation.getHitTop();
                                        int otherMaxY = (other.posY >> 8) + other.animation.getHitBottom();
                                        // Both ranges are inclusive, so [10, 20] and [20, 30]
                                        // overlap. A hit costs 4 health.
                                        overlap = minX <= otherMaxX && maxX >= otherMinX && minY <= otherMaxY && maxY >= otherMinY;
                                    } else {
                                        overlap = false;
                                    }
                                    if (overlap) {
                                        other.takeDamage(4);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 12: {
                boolean animationDone = this.animation.advance();
                switch (this.state) {
                    case -1:
                        // After sequence 4 finishes, the bomb is launched upward at 3 pixels per
                        // frame.
                        if (animationDone) {
                            this.velocityY = -768;
                            this.animation.setSequence(0);
                            this.setState(0);
                        }
                        break;
                    case 0:
                        // A hit sets it off. Otherwise every 13 frames it steps to the next
                        // sequence up to 3; at 3 it waits until wholly out of view, then costs the
                        // player 25 and is removed.
                        if (GameCanvas.battle.checkHit(this)) {
                            this.setState(3);
                        } else if (this.timer == 0) {
                            if (this.animation.currentSequence != 3) {
                                this.animation.setSequence(this.animation.currentSequence + 1);
                                this.setState(0);
                            } else if (!this.overlapsView()) {
                                GameCanvas.battle.damagePlayer(25);
                                this.unlink();
                            }
                        } else {
                            this.timer--;
                        }
                        // Gravity of 48 per frame, capped at 1152; from -768 it stops rising after
                        // 16 frames.
                        this.velocityY += 48;
                        if (this.velocityY > 1152) {
                            this.velocityY = 1152;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 13:
                // A missile explodes along with its launcher when the owner enters state 3.
                if (this.owner.state == 3) {
                    this.setState(3);
                }
                this.animation.advance();
                switch (this.state) {
                    case -1:
                        // The subtraction compounds with the entry speed: -384, then -768, then
                        // -1152 per frame.
                        this.velocityY -= 384;
                        if (!this.overlapsView()) {
                            this.setState(4);
                        }
                        break;
                    case 0:
                        if (GameCanvas.battle.checkHit(this)) {
                            this.setState(3);
                            break;
                        }
                        // A falling missile that leaves the view without being hit costs the
                        // player 25.
                        if (!this.overlapsView()) {
                            GameCanvas.battle.damagePlayer(25);
                            this.unlink();
                        }
                        break;
                    case 4:
                        if (--this.timer == 0) {
                            this.setState(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                this.animation.advance();
                switch (this.state) {
                    case 0:
                        // Variant 0 works like the type 12 bomb: a hit sets it off, and the
                        // sequence steps up every 13 frames until, at sequence 3, it damages the
                        // player.
                        if (this.variant == 0) {
                            if (GameCanvas.battle.checkHit(this)) {
                                this.setState(3);
                            } else if (this.timer-- == 0) {
                                if (this.animation.currentSequence != 3) {
                                    this.animation.setSequence(this.animation.currentSequence + 1);
                                    this.setState(0);
                                } else {
                                    GameCanvas.battle.damagePlayer(25);
                                    this.unlink();
                                }
                            }
                            this.velocityY += 48;
                            break;
                        }
                        // Variant 1 steps its sequence down to 0 instead, falls under gravity of
                        // 96, and explodes once it is falling and has reached row offset.
                        if (this.timer-- == 0) {
                            if (this.animation.currentSequence != 0) {
                                this.animation.setSequence(this.animation.currentSequence - 1);
                                this.setState(0);
                            } else {
                                GameCanvas.battle.damagePlayer(25);
                                this.unlink();
                            }
                        }
                        this.velocityY += 96;
                        if (this.velocityY > 0 && this.posY >> 8 >= this.offset) {
                            this.setState(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
            case 20: {
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                boolean animationDone = this.animation.advance();
                switch (this.state) {
                    case 2:
                        if (--this.timer == 0) {
                            this.setState(0);
                        }
                        break;
                    case 3:
                        if (animationDone) {
                            this.destroy(30);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 16: {
                // nearEdge is true once the carrier has reached its offset column from the side it
                // faces.
                boolean nearEdge = false;
                if ((this.flags & 1) == 0) {
                    if ((this.posX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                        nearEdge = true;
                    }
                } else if ((this.posX >> 8) - GameCanvas.battle.scrollX <= this.offset) {
                    nearEdge = true;
                }
                if (nearEdge) {
                    this.velocityX = 0;
                    this.posX = GameCanvas.battle.scrollX + this.offset << 8;
                    if (this.timer == 0) {
                        if (this.spawnCount > 0) {
                            // one soldier per free slot bit in counter
                            int direction = 0;
                            if ((this.counter & 1) == 0) {
                                direction = 1;
                            } else if ((this.counter & 2) == 0) {
                                direction = 2;
                            }
                            // With slot 1 free the soldier gets slot 1, otherwise slot 2 if free;
                            // with both taken none spawns, but the 30-frame wait still restarts.
                            if (direction != 0) {
                                Actor soldier;
                                (soldier = new Actor(6)).setPosition(this.posX >> 8, this.posY >> 8);
                                // Slot 1 targets column screenWidth-45 and slot 2 column
                                // screenWidth-75. The soldier faces left, is linked beneath the
                                // carrier, and keeps its slot bit in counter for release.
                                soldier.offset = GameCanvas.screenWidth - 45 - (direction - 1) * 30;
                                soldier.flags |= 1;
                                soldier.owner = this;
                                soldier.counter = direction;
                                soldier.setState(-1);
                                this.insertBefore(soldier);
                                this.counter |= direction;
                                this.spawnCount--;
                            }
                        }
                        this.timer = 30;
                    } else if (this.state != 3) {
                        this.timer--;
                    }
                }
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                boolean animationDone = this.animation.advance();
                switch (this.state) {
                    case 2:
                        if (animationDone) {
                            if (this.velocityX == 0) {
                                this.setState(0);
                            } else {
                                this.setState(4);
                            }
                        }
                        break;
                    case 3:
                        if (--this.timer == 0) {
                            // Score rises with soldiers left to release: 4 remaining gives 30 + 40
                            // = 70.
                            this.destroy(30 + this.spawnCount * 10);
                        }
                        break;
                    case 4:
                        if (nearEdge) {
                            this.setState(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 17: {
                // The walking speed is reapplied each frame in every state.
                if ((this.flags & 1) == 0) {
                    this.velocityX = 384;
                } else {
                    this.velocityX = -384;
                }
                boolean arrived = false;
                if ((this.flags & 1) == 0) {
                    if ((this.posX + this.velocityX >> 8) - GameCanvas.battle.scrollX >= this.offset) {
                        arrived = true;
                    }
                } else if ((this.posX + this.velocityX >> 8) - GameCanvas.battle.scrollX <= this.offset) {
                    arrived = true;
                }
                // Once arrived, the x is snapped back to the column each frame.
                if (arrived) {
                    this.posX = GameCanvas.battle.scrollX + this.offset << 8;
                }
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                this.animation.advance();
                switch (this.state) {
                    case -1:
                        if (arrived) {
                            this.setState(0);
                        }
                        break;
                    case 0:
                        if (--this.timer == 0) {
                            this.setState(1);
                        }
                        break;
                    case 1:
                        // Damage 10 on the first update in state 1 and then every 21 updates.
                        if (this.timer == 0) {
                            GameCanvas.battle.damagePlayer(10);
                            this.timer = 20;
                            break;
                        }
                        this.timer--;
                        break;
                    case 2:
                        // After the hurt pose it stands again if at its column, or resumes walking
                        // otherwise.
                        if (--this.timer == 0) {
                            if (arrived) {
                                this.setState(0);
                            } else {
                                this.setState(-1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 18:
                switch (this.state) {
                    case -1:
                        if (this.animation.advance()) {
                            this.setState(0);
                        }
                        break;
                    case 0:
                        if (--this.timer == 0) {
                            // The next flash is 40 pixels further right, every 2 frames, until the
                            // column passes screenWidth.
                            this.counter += 40;
                            if (this.counter < GameCanvas.screenWidth) {
                                this.setState(0);
                            } else {
                                this.unlink();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
            case 25: {
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                boolean animationDone = this.animation.advance();
                switch (this.state) {
                    case -1: {
                        boolean inRange = false;
                        // Moving left, it stops once the anchor is more than 60 pixels inside the
                        // right edge; moving right, once it is more than 60 pixels inside the left
                        // edge.
                        if (this.velocityX < 0) {
                            if (this.posX >> 8 < GameCanvas.screenWidth - 60 + GameCanvas.battle.scrollX) {
                                inRange = true;
                            }
                        } else if (this.posX >> 8 > 60 + GameCanvas.battle.scrollX) {
                            inRange = true;
                        }
                        if (inRange) {
                            this.setState(0);
                        }
                        break;
                    }
                    case 0:
                        if (this.timer-- == 0) {
                            this.setState(1);
                            break;
                        }
                        // Speed is restored every waiting frame after the hurt state has zeroed
                        // it.
                        this.setDirectionSpeed();
                        break;
                    case 1:
                        // Damage 4 on entering fire and then every 11 updates.
                        if (this.timer == 0) {
                            this.timer = 10;
                            GameCanvas.battle.damagePlayer(4);
                            break;
                        }
                        this.timer--;
                        break;
                    case 2:
                        if (animationDone) {
                            this.setState(0);
                        }
                        break;
                    case 3:
                        if (animationDone) {
                            this.destroy(30);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 26: {
                // The part tracks the boss's anchor every frame. Its own velocity is never
                // set.
                this.posX = this.owner.posX + (this.owner.animation.anchorX << 8);
                this.posY = this.owner.posY + (this.owner.animation.anchorY << 8);
                // A part's hit reaches its own health; the boss itself ignores damage in
                // takeDamage.
                if (GameCanvas.battle.checkHit(this)) {
                    this.takeDamage(1);
                }
                boolean animationDone = this.animation.advance();
                switch (this.state) {
                    case 0:
                        // Parts attack only while the boss is in state 4. When the boss leaves it,
                        // an attacking part drops to the setState(0) below. A part finishing its
                        // hurt pose resumes attacking if the boss is in state 4, or goes idle
                        // otherwise.
                        if (this.owner.state == 4) {
                            this.setState(1);
                        }
                        break behavior;
                    case 1:
                        if (this.owner.state == 4) {
                            if (this.timer == 0) {
                                GameCanvas.battle.damagePlayer(1);
                                this.timer = 20;
                                break behavior;
                            }
                            this.timer--;
                            break behavior;
                        }
                        break;
                    case 2:
                        if (animationDone) {
                            if (this.owner.state != 4) {
                                break;
                            }
                            this.setState(1);
                        }
                        break behavior;
                    default:
                        break behavior;
                }
                this.setState(0);
                break;
            }
            default:
                if (this.animation != null) {
                    this.animation.advance();
                }
                break;
        }
        // Movement is applied after the behaviour, so a velocity set in setState takes effect in
        // the same frame.
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        // The attached actor is pinned so its anchor lines up with this actor's anchor,
        // mirrored when flag 1 is set. Both actors must have an animation.
        if (this.attached != null) {
            if ((this.flags & 1) == 0) {
                // For example, with anchorX 10 here and 4 on the attached actor, the attached x
                // sits 6 pixels right of this actor's x.
                this.attached.posX = this.posX + (this.animation.anchorX << 8) - (this.attached.animation.anchorX << 8);
            } else {
                this.attached.posX = this.posX - (this.animation.anchorX << 8) + (this.attached.animation.anchorX << 8);
            }
            this.attached.posY = this.posY + (this.animation.anchorY << 8) - (this.attached.animation.anchorY << 8);
        }
        // Flag 256 records that the anchor has been on screen. An actor without flag 1024 that was
        // seen and whose box is now wholly out of view is removed with no score.
        if (this.isOnScreen()) {
            this.flags |= 256;
            return;
        }
        if ((this.flags & 1024) == 0 && (this.flags & 256) != 0 && !this.overlapsView()) {
            this.destroy(0);
        }
    }

    public final void render(Graphics graphics) {
        // Flag 8 hides the actor, and so does any sprite wholly outside the view.
        if ((this.flags & 8) == 0 && this.overlapsView()) {
            if (this.animation != null) {
                // Mirror value 2 is passed to the animation for flag 1, and 0 otherwise; drawing
                // uses screen coordinates.
                this.animation.mirror = (this.flags & 1) != 0 ? 2 : 0;
                this.animation.drawParts(graphics, (this.posX >> 8) - GameCanvas.battle.scrollX, (this.posY >> 8) - GameCanvas.battle.scrollY);
            }
            return;
        }
    }

    final void takeDamage(int damage) {
        // Damage is ignored during the hurt and dying states, for type 4 whose parts take the
        // hits, and for type 5 variant 2 while it is still entering.
        if (this.state == 3 || this.state == 2) {
            return;
        }
        if (this.type == 4 || (this.type == 5 && this.variant == 2 && this.state == -1)) {
            return;
        }
        // Health is clamped at 0. Health 1 hit by a blast for 4 reaches 0 and enters state 3;
        // health 5 drops to 1 and enters state 2.
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        }
        if (this.health == 0) {
            this.setState(3);
        } else {
            this.setState(2);
        }
    }

    private void shoot() {
        // The shot starts half the shooter's sequence height above its anchor, faces the same way
        // and is linked after the shooter. Its sequence is 1 for type 6, 2 for type 7 and 0 for
        // all others.
        Actor shot;
        (shot = new Actor(9)).setPosition(this.posX >> 8, (this.posY >> 8) - (this.animation.sequenceHeight >> 1));
        shot.flags |= this.flags & 1;
        int sequence;
        switch (this.type) {
            case 6:
                sequence = 1;
                break;
            case 7:
                sequence = 2;
                break;
            default:
                sequence = 0;
                break;
        }
        shot.animation.setSequence(sequence);
        this.insertAfter(shot);
    }

    /**
     * 192 for type 25 and 384 for every other caller, which is 0.75 or 1.5 pixels per frame,
     * reversed when flag 1 is set.
     */
    private void setDirectionSpeed() {
        if (this.type == 25) {
            this.velocityX = 192;
        } else {
            this.velocityX = 384;
        }
        if ((this.flags & 1) != 0) {
            this.velocityX = -this.velocityX;
        }
    }

    /**
     * The child appears at this actor's anchor, moved up half the sequence height for type 1 or
     * down for type 13, and faces the same way. It is linked after the attached actor when there
     * is one, so it draws over both.
     */
    private void spawnChild(int childType, int sequence) {
        Actor child;
        (child = new Actor(childType)).animation.setSequence(sequence);
        int y = this.posY >> 8;
        if (this.type == 1) {
            y -= this.animation.sequenceHeight >> 1;
        } else if (this.type == 13) {
            y += this.animation.sequenceHeight >> 1;
        }
        child.setPosition(this.posX >> 8, y);
        child.flags |= this.flags & 1;
        if (this.attached != null) {
            this.attached.insertAfter(child);
            return;
        }
        this.insertAfter(child);
    }
}
