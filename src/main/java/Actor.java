/*
 * Runs one fighter. update() is called once per tick; it reads player input and matches combos,
 * runs the AI goals, plays AI routes, applies the dummy settings and then steps a numbered state
 * machine. takeHit() applies an incoming hit or grab from another Actor. Positions and
 * velocities are 8-bit fixed point (value << 8), and timers use the units of
 * StreamOpener.tickDelta. Per-kind data comes from StreamOpener tables: animData holds button
 * slots, collisionBoxes holds per-action animation, hit records and spawn rows, and hitBoxes holds
 * boxes for other states. Static fields such as grabCooldown and the attack streak are shared by
 * every Actor.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
   /**
    * Main body animation, created in spawn. setState, update and the box queries all use it, so
    * none of them may run before spawn.
    */
   private Animator animator;
   /**
    * Ring of 15 input slots written by pushInput. The low 9 bits hold one input flag (1, 2, 4, 8,
    * 32, 128, or 256 for no input), and the bits above hold how long that input has been held, in
    * tickDelta units. Example: flag 8 held for 40 is stored as 40 << 9 | 8 = 20488.
    */
   public int[] history;
   /**
    * Chain routes indexed [route][step][column]. Column 0 is the action, 2 is the button (6 or 7),
    * 3 and 4 are the stateTime window in which the next step may be pressed, and 5 is the hold
    * time before a chained or AI-played step starts.
    */
   short[][][] routes;
   /**
    * Hits taken in the current combo. It is raised on entering states 11 to 15 and 19, zeroed by
    * resetCombo, and read by takeHit to decay damage.
    */
   public int comboHits;
   /**
    * While set, takeHit turns a new hit without move flag 4 into a block (state 16 or 17).
    * think and the AI code recompute it each tick.
    */
   private boolean standGuard;
   /**
    * While set, takeHit blocks a new hit without move flag 2 if the attacker is on the
    * ground. With move flag 4 that block uses state 17 instead of 16.
    */
   private boolean crouchGuard;
   /**
    * Slot of history holding the newest input; it advances modulo 15.
    */
   public int historyIndex;
   /**
    * Recovery choice while in state 15: 0 undecided, 1 no recovery, 2 recovery armed for subTimer
    * with attackVariant chosen.
    */
   private int subState;
   private int subTimer;
   /**
    * The grabbing actor (state 18) keeps its partner here and pins it in front of itself each
    * update.
    */
   private Actor linked;
   /**
    * The grabbed actor (state 19) keeps its grabber here and stays in 19 while that grabber is in
    * state 18 or 28.
    */
   private Actor linkedFrom;
   private int skin;
   /**
    * Longest hold time a neutral slot may have and still sit inside a combo. A longer gap breaks
    * the match in resolveInput, isDoubleTapForward and isDoubleTapBack.
    */
   private static int staleLimit;
   /**
    * Hit pause. While it is above zero, update applies knockback and returns. takeHit sets 50
    * or 100 on both fighters.
    */
   private int pauseTimer;
   /**
    * Packed input patterns read by resolveInput. Each entry is a result slot byte, then a length
    * byte, then that many flag masks stored oldest first.
    */
   private static final byte[] comboTable;
   private Animator shadow;
   public Animator fxAnimator;
   /**
    * Fixed-point coordinates (value << 8), with x in slot 0 and y in slot 1. Slots 2 and 3 take
    * part in the landing check and the state 6 to 7 check in update.
    */
   public int[] position;
   /**
    * Last move record applied by takeHit. getLaunchVelocity consumes it by setting it to
    * null. Element 7 is 1 for a blocked hit and 0 for a landed one. Element 3 gives the stun time
    * read on entering states 11 to 14.
    */
   private int[] pendingMove;
   /**
    * Copy of elements 0, 1, 4, 6 and 7 of the last accepted move, compared by isMoveChanged so the
    * same record is not applied twice. It is null after construction and must hold at least 8 ints
    * before takeHit runs.
    */
   public int[] lastMove;
   /**
    * StreamOpener.animTicks when the current action started; getBounds reports it as box[6].
    */
   private int startTime;
   private int hitCount;
   /**
    * Action played in state 28, or -1. It is used as action << 2 into collisionBoxes and
    * frameRanges, which keep four entries per action.
    */
   public short action;
   /**
    * Route being followed, or -1 when none; routeStep counts the steps of it already taken.
    */
   public short routeIndex;
   /**
    * Set by AI goals 6 and 7 so that update plays a route step by step. While it is set,
    * resolveInput does no player chaining.
    */
   private boolean routeActive;
   public short routeStep;
   /**
    * Action held on entering state 18. When that animation ends, the action after it, savedAction
    * + 1, runs.
    */
   private short savedAction;
   /**
    * Next route action queued by resolveInput. update re-enters state 28 once stateTime reaches
    * routeHold, and setState then moves it into action.
    */
   public short chainedAction;
   private int routeHold;
   private int animId;
   public int health;
   /**
    * How long states 16 and 17 last. Each block adds move[2], up to 400.
    */
   private int hitRecovery;
   /**
    * Duration of hit stun in states 11 to 14, taken from the move.
    */
   private int stunTimer;
   /**
    * Numbered state. -1 is set by reset and is not drawn. 28 runs an action, 11 to 14 are timed
    * hit stun, and 15 lasts until landing, then leads to 20 or 24 to 26. 16 and 17 block, and 18
    * and 19 are the two sides of a grab.
    */
   public int state;
   public int stateTime;
   private int kind;
   public int facing;
   /**
    * Event bits cleared at the end of every update. Bit 1 marks landing and comes from setFlags(8)
    * or the check in update. Bit 2 is set by setFlags(2) or setFlags(4).
    */
   private int eventFlags;
   /**
    * Requested facing. It is copied into facing only in states 0, 1, 3, 5 and 8.
    */
   public int nextFacing;
   public boolean active;
   /**
    * When set, think skips player input. Together with aiDisabled being clear, it lets
    * updateAiGoals run.
    */
   public boolean aiControlled;
   /**
    * Enables updateControls, which drives the actor from the StreamOpener dummy, guard and
    * recovery settings.
    */
   public boolean practiceDummy;
   public boolean onGround;
   private int attackCount;
   /**
    * Row of actionTable for this kind. Entries 0, 1, 2 and 4 name actions started by input, AI
    * goals and dummy settings.
    */
   private byte[] actionMap;
   /**
    * Four ints per action: [0] active start, [1] active end, [3] flags. Start and end are compared
    * with stateTime.
    */
   public int[] frameRanges;
   /**
    * Bit i lets pickAction and pickDefaultAction choose action i.
    */
   public long actionMask;
   /**
    * Base speed for the moves spawned by getSpawnData; 12800 is 50 << 8.
    */
   private int dashSpeed;
   /**
    * Least time spent in state 9 before it may move to state 10.
    */
   private int dashDelay;
   /**
    * Jump direction read by getLaunchVelocity: 0 toward facing, 1 straight up, 2 against facing.
    */
   private int jumpDir;
   public int damageDealt;
   public int score;
   public boolean effectPlaying;
   public boolean noInput;
   public boolean aiDisabled;
   /**
    * Action matched while busy, kept for bufferTimer (300) and fired by think once the actor is
    * back in states 0 to 10.
    */
   private short bufferedAction;
   private int bufferTimer;
   /**
    * Action found by resolveInput during the current think call, or -1.
    */
   private short pendingAction;
   /**
    * Remaining push that update feeds to StreamOpener.nudgeUnit in capped steps.
    */
   private int knockbackForce;
   /**
    * Push last set by a hit. In state 15 further hits add to it rather than replace it, so
    * repeated hits push further; resetCombo zeroes it.
    */
   private int knockbackSpeed;
   /**
    * Set when a button was pressed but no route step matched. It stops further chaining until
    * clearRoute.
    */
   private boolean routeBlocked;
   /**
    * Cap on how many route steps update plays for the AI. 99 means no practical cap; updateAiGoals
    * lowers it by aggression.
    */
   private short routeStepCap;
   /**
    * Flips on every drawActor call while the blink rule applies.
    */
   private boolean alternate;
   /**
    * Shared by all actors. It is set to 3000 by a grab and on leaving states 21 to 26, and counted
    * down in update. A grab only lands while it is 0.
    */
   private static int grabCooldown;
   /**
    * Picks the state after landing from state 15 with recovery armed: 0, 1, 2 lead to 24, 25, 26.
    */
   private int attackVariant;
   /**
    * The auto guard option. When it is not 1, input 1 is read as
    * command 10 (state 9). When it is 1, takeHit makes a player-driven movable actor guard.
    */
   public static int autoGuard;
   /**
    * Current AI plan (-1 for none, 0 to 15); aiStep tracks its progress in the switch of
    * updateAiGoals.
    */
   public int aiGoal;
   private int aiStep;
   /**
    * Goal lists. Row 0 supplies the goal chosen when the opponent is in state 20.
    */
   private static byte[][] goalLists;
   /**
    * 0 to 10, recomputed each AI update. Higher values shorten waits, raise guard and feint
    * chances and allow longer routes.
    */
   private int aggression;
   /**
    * Set when the AI waits to punish. The next idle update with no goal then starts the best
    * action pickAction offers.
    */
   private boolean deferred;
   /**
    * While set, the AI guards whenever movable and reacts to the phase of the opponent's action.
    */
   private boolean wary;
   /**
    * Delay in the current state before an AI goal may start, rolled with each new goal.
    */
   private int waitTime;
   /**
    * Time spent on the current AI goal; past 3000 the goal is dropped.
    */
   private int goalTimer;
   /**
    * Grows in updateControls; past 2000 health refills to 100.
    */
   private int refillTimer;
   /**
    * Shared streak of one attack button (6, 7 or 8) pressed again within comboWindow (1000).
    * updateAiGoals adds the streak beyond 5 to aggression while the window is open.
    */
   private static int lastAttackType;
   private static int comboStreak;
   private static int comboWindow;
   /**
    * One row per kind of action indexes, used as actionMap.
    */
   private static byte[][] actionTable;

   /**
    * Sets only tuning defaults. position, history, routes, frameRanges and lastMove are assigned
    * elsewhere and must exist before spawn, update or takeHit use them.
    */
   public Actor() {
      this.pendingMove = null;
      this.lastMove = null;
      this.dashSpeed = 12800;
      this.dashDelay = 750;
      this.jumpDir = 0;
      this.effectPlaying = false;
   }

   /**
    * Activates the actor at whole-unit x and y, shifted into fixed point, and builds its three
    * animators from the kind's image sets. It does not set a state, so respawn or setState must
    * follow before the actor is updated.
    */
   public final void spawn(int kind, int x, int y, int skin) {
      this.active = true;
      this.kind = kind;
      this.position[0] = x << 8;
      this.position[1] = y << 8;
      this.actionMap = actionTable[kind];
      this.score = 0;
      this.skin = skin;
      this.animator = new Animator(StreamOpener.imageSet[kind]);
      this.fxAnimator = new Animator(StreamOpener.effectSheet);
      this.fxAnimator.setAnim((short)0);
      this.shadow = new Animator(StreamOpener.shadowSheet);
   }

   /**
    * Draws the ground shadow. This code treats StreamOpener.groundLevel as the ground line in fixed
    * point: the shadow sits there, and the gap from it to y picks the frame. Example: ground 20480
    * and y 12800 give (20480 - 12800) >> 8 = 30, which is above 24 and not above 48, so frame 2.
    */
   public final void drawShadow(Graphics graphics) {
      int height = StreamOpener.groundLevel - this.position[1] >> 8;
      int screenX = (this.position[0] >> 8) - StreamOpener.cameraX;
      int screenY = (StreamOpener.groundLevel >> 8) - StreamOpener.cameraY;
      int frame = 1;
      if (height > 72) {
         frame = 4;
      } else if (height > 48) {
         frame = 3;
      } else if (height > 24) {
         frame = 2;
      }

      this.shadow.setAnim((short)frame);
      this.shadow.draw(graphics, screenX, screenY, 0);
   }

   /**
    * Finds which attack button produces an action. animData keeps 17 slots of four actions, one
    * for each flag 16, 32, 64 and 128 as in resolveInput. A match in a slot's flag 32 entry
    * returns button 6, and in its flag 128 entry button 7. Earlier slots win; -1 means neither
    * entry holds it.
    */
   public final short mapTrigger(int trigger) {
      for(int i = 0; i < 17; ++i) {
         if(StreamOpener.animData[this.kind][(i << 2) + 1] == trigger) {
            return 6;
         }

         if(StreamOpener.animData[this.kind][(i << 2) + 3] == trigger) {
            return 7;
         }
      }

      return -1;
   }

   // Matches the input history ending at the given slot against the combo table.
   private void resolveInput(int index) {
      byte length;
      // Entries are walked in order and the first full match wins. i points at an entry's result
      // byte and i + 1 at its length, with the masks after it, so the loop steps by length + 2.
      // step counts down, so the last mask is tested against slot index and earlier masks against
      // earlier non-neutral slots.
      for (int i = 0; i < comboTable.length; i += length + 1, i++) {
         length = comboTable[i + 1];
         int offset = 0;
         int matched = 1;
         for (int step = length; step > 0; step--) {
            // Positions before slot 0 wrap to the end of the 15-slot ring through index + 15 -
            // offset.
            if (index - offset < 0) {
               if (index + 15 - offset == 0) {
                  matched = 0;
                  break;
               }
               if ((this.history[index + 15 - offset] & 0x100) == 0) {
                  if ((this.history[index + 15 - offset] & comboTable[i + 1 + step]) == 0) {
                     matched = 0;
                     break;
                  }
                  offset++;
                  continue;
               }
               // A neutral slot is skipped (step++ cancels the loop's step--) unless it lasted
               // staleLimit or more, which ends the match. Example: masks {a, b} match history a,
               // neutral held 120, b (newest last) with staleLimit 200, but not with a neutral
               // held 250.
               if (this.history[index + 15 - offset] >> 9 >= staleLimit) {
                  matched = 0;
                  break;
               }
               step++;
            } else if ((this.history[index - offset] & 0x100) != 0) {
               if (this.history[index - offset] >> 9 >= staleLimit) {
                  matched = 0;
                  break;
               }
               step++;
            } else if ((this.history[index - offset] & comboTable[i + 1 + step]) == 0) {
               matched = 0;
               break;
            }
            offset++;
         }
         // On a match, the entry's result byte names the animData slot. While airborne slot 15
         // replaces it, and after the route check slot 16 replaces it in state 9.
         if (matched != 0) {
            // The newest slot is the button press pushInput just recorded, with flag 32 or 128.
            int current = this.history[this.historyIndex];
            byte slot = comboTable[i];
            if (!this.onGround) {
               slot = 15;
            }
            routeCheck: {
               // Route chaining is tried only while an action plays (state 28), with no chain
               // queued, no earlier failed press and no AI route running.
               if (this.state == 28) {
                  if (this.chainedAction == -1 && !this.routeBlocked && !this.routeActive) {
                     int pressed = -1;
                     // Flags 16 or 32 count as button 6 and flags 64 or 128 as button 7, the
                     // values stored in route column 2.
                     if ((current & 0x30) != 0) {
                        pressed = 6;
                     } else if ((current & 0xc0) != 0) {
                        pressed = 7;
                     }
                     int candidates = 0;
                     // With no route chosen yet, every route is a candidate. Once one is chosen,
                     // only that route is a candidate, plus any route whose first routeStep steps
                     // share its action and button, so a press can branch into another route with
                     // the same prefix. With routeStep 0 only the chosen route remains.
                     for (int r = 0; r < this.routes.length; r++) {
                        if (this.routeIndex != -1 && this.routeIndex != r) {
                           boolean samePrefix;
                           if (this.routeStep != 0) {
                              short[][] chosen = this.routes[this.routeIndex];
                              short[][] other = this.routes[r];
                              int step = 0;
                              while (true) {
                                 if (step >= this.routeStep) {
                                    samePrefix = true;
                                    break;
                                 }
                                 if (!(chosen.length > step && other.length > step && chosen[step][0] == other[step][0]
                                       && chosen[step][2] == other[step][2])) {
                                    samePrefix = false;
                                    break;
                                 }
                                 step++;
                              }
                           } else {
                              samePrefix = false;
                           }
                           if (!samePrefix) {
                              continue;
                           }
                        }
                        candidates |= 1 << r;
                     }
                     boolean blocked = false;
                     // The first candidate whose current step is the running action, whose next
                     // step's window holds stateTime and whose button was pressed is taken. Its
                     // next action is queued with its hold time and routeStep advances. Example:
                     // stateTime 150 with window 100 to 200 and button 6 matches a press of 6 but
                     // not 7.
                     for (short r = 0; r < this.routes.length; r++) {
                        if ((candidates & 1 << r) != 0) {
                           short[][] route = this.routes[r];
                           if (this.routeStep < route.length - 1) {
                              short fromAction = route[this.routeStep][0];
                              short nextAction = route[this.routeStep + 1][0];
                              short windowStart = route[this.routeStep + 1][3];
                              short windowEnd = route[this.routeStep + 1][4];
                              short button = route[this.routeStep + 1][2];
                              short hold = route[this.routeStep + 1][5];
                              if (this.action == fromAction && this.stateTime >= windowStart && this.stateTime <= windowEnd && button == pressed) {
                                 this.routeIndex = r;
                                 this.chainedAction = nextAction;
                                 this.routeHold = hold;
                                 this.routeStep++;
                                 this.routeBlocked = false;
                                 break routeCheck;
                              }
                              if (pressed != -1) {
                                 blocked = true;
                              }
                           }
                        }
                     }
                     // A press that fit no candidate blocks chaining until clearRoute, so a wrong
                     // button ends the route.
                     if (blocked) {
                        this.routeBlocked = true;
                     }
                  }
               }
            }
            if (this.state == 9) {
               slot = 16;
            }
            // The low 9 bits of the newest slot, sign-extended by the shifts, choose one of the
            // slot's four actions: flags 16, 32, 64, 128 read entries 0, 1, 2, 3. Example: slot 3
            // with flag 128 reads animData[kind][15].
            this.pendingAction = -1;
            switch (current << 23 >> 23) {
            case 16:
               this.pendingAction = (short)StreamOpener.animData[this.kind][slot << 2];
               return;
            case 32:
               this.pendingAction = (short)StreamOpener.animData[this.kind][(slot << 2) + 1];
               return;
            case 64:
               this.pendingAction = (short)StreamOpener.animData[this.kind][(slot << 2) + 2];
               return;
            case 128:
               this.pendingAction = (short)StreamOpener.animData[this.kind][(slot << 2) + 3];
               break;
            default:
               break;
            }
            return;
         }
      }
   }

   // Records the current input in the history ring; a held input extends its slot's hold time.
   private void pushInput() {
      int input = this.readInput();
      // Each of these branches keeps a repeated input in its slot: the time bits are shifted down,
      // tickDelta is added, and the flag is put back. Example: 5 << 9 | 8 after a tick of 50
      // becomes 55 << 9 | 8. Input codes map to flags: 4 to 8, 3 to 4, 1 to 1, 5 to 2, 6 to 32, 7
      // to 128, none to 256.
      if((this.history[this.historyIndex] & 8) != 0 && input == 4) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex] += 8;
      } else if((this.history[this.historyIndex] & 4) != 0 && input == 3) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex] += 4;
      } else if((this.history[this.historyIndex] & 1) != 0 && input == 1) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex]++;
      } else if((this.history[this.historyIndex] & 256) != 0 && input == -1) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex] += 256;
      } else if((this.history[this.historyIndex] & 2) != 0 && input == 5) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex] += 2;
      } else if((this.history[this.historyIndex] & 32) != 0 && input == 6) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex] += 32;
      } else if((this.history[this.historyIndex] & 128) != 0 && input == 7) {
         this.history[this.historyIndex] >>= 9;
         this.history[this.historyIndex] += StreamOpener.tickDelta;
         this.history[this.historyIndex] <<= 9;
         this.history[this.historyIndex] += 128;
      } else {
         // A changed input lands here. Repeating the last attack button while comboWindow is open
         // extends the shared streak and reopens the window; a different attack button 6, 7 or 8
         // restarts the streak.
         if(lastAttackType == input && comboWindow > 0) {
            ++comboStreak;
            comboWindow = 1000;
         } else if(input == 6 || input == 7 || input == 8) {
            lastAttackType = input;
            comboStreak = 0;
            comboWindow = 1000;
         }

         // Every changed input opens a new slot. Inputs 0, 2, 8, 11 and 12 have no flag of their
         // own and are stored as 256, like no input.
         if(input == 4) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 8;
         } else if(input == 3) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 4;
         } else if(input == 1) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 1;
         } else if(input == 5) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 2;
         } else if(input == 6) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 32;
            // After an attack button is stored, matching starts from the slot before it (0 wraps
            // to 14), so the button is not part of the pattern itself.
            if(this.historyIndex > 0) {
               this.resolveInput(this.historyIndex - 1);
            } else {
               this.resolveInput(14);
            }
         } else if(input == 7) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 128;
            if(this.historyIndex > 0) {
               this.resolveInput(this.historyIndex - 1);
            } else {
               this.resolveInput(14);
            }
         } else {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.history[this.historyIndex] = 256;
         }

      }
   }

   /**
    * Brings the actor back to state 0 with health 100, facing 1. spawn must have run, since
    * setState sets the animator's animation.
    */
   public final void respawn() {
      this.facing = 1;
      this.active = true;
      this.health = 100;
      this.setState(0);
   }

   public final boolean isPaused() {
      if(this.pauseTimer > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Advances the actor by one tick. Knockback is applied even during hit pause, and the rest is
    * skipped while paused. Then think (player input), updateAiGoals, AI route playback and
    * updateControls may change state before the timed exits below. eventFlags are cleared last, so
    * setFlags events last for one update.
    */
   public final void update() {
      this.pauseTimer -= StreamOpener.tickDelta;
      if(this.knockbackForce != 0) {
         // Knockback moves at most 98304 per 1000 of tickDelta (384 << 8). Example: tickDelta 50
         // gives 98304 * 50 / 1000 = 4915 per tick, so a force of 12000 takes three ticks: 4915,
         // 4915, 2170.
         int step = 98304 * StreamOpener.tickDelta / 1000;
         if(this.knockbackForce > 0) {
            if(this.knockbackForce > step) {
               StreamOpener.nudgeUnit(this, step);
               this.knockbackForce -= step;
            } else {
               StreamOpener.nudgeUnit(this, this.knockbackForce);
               this.knockbackForce = 0;
            }
         } else if(this.knockbackForce < 0) {
            if(this.knockbackForce < -step) {
               StreamOpener.nudgeUnit(this, -step);
               this.knockbackForce += step;
            } else {
               StreamOpener.nudgeUnit(this, this.knockbackForce);
               this.knockbackForce = 0;
            }
         }
      }

      if(this.pauseTimer > 0) {
         return;
      }
      this.pauseTimer = 0;
      if(this.animId != -1) {
         Animator anim = this.animator;
         if(this.state != 13 && this.state != 11 && this.state != 14 && this.state != 12) {
            anim.advance();
         } else {
            anim.advance();
         }
      }

      if(this.effectPlaying) {
         this.fxAnimator.advance();
         if(this.fxAnimator.done) {
            this.effectPlaying = false;
         }
      }

      // stateTime counts from the last setState, which zeroes it; many exits below compare it with
      // fixed times.
      this.stateTime += StreamOpener.tickDelta;
      if((grabCooldown -= StreamOpener.tickDelta) < 0) {
         grabCooldown = 0;
      }

      // Facing changes only in neutral, walking, guard and landing states, so a running action or
      // hit reaction keeps its direction.
      if(this.nextFacing != this.facing && (this.state == 0 || this.state == 5 || this.state == 1 || this.state == 3 || this.state == 8)) {
         this.facing = this.nextFacing;
      }

      this.think();
      this.updateAiGoals();
      // AI route playback. The step at routeStep starts once stateTime reaches its column 5 and
      // fewer than routeStepCap steps have run. A route begins only from states 0 to 10; later
      // steps follow mid-route. Example: routeStepCap 3 plays steps 0, 1 and 2 and stops.
      if(this.routeActive && this.routeIndex != -1 && (this.routeStep != 0 || this.isIdleState())) {
         short[][] route = this.routes[this.routeIndex];
         if(this.routeStep < route.length && this.stateTime >= route[this.routeStep][5] && this.routeStep < this.routeStepCap) {
            this.action = route[this.routeStep][0];
            this.setState(28);
            this.routeStep++;
         }
      }

      this.updateControls();
      // When position slots 1, 2 and 3 are all zero and the state 15 animation has finished, the
      // landing bit is raised here, as setFlags(8) would.
      if(this.position[1] == 0 && this.position[2] == 0 && this.position[3] == 0 && this.animator.done && this.state == 15) {
         this.eventFlags |= 1;
      }

      switch(this.state) {
      case 2:
         if(this.animator.done) {
            this.setState(0);
         }
         break;
      case 4:
         if(this.animator.done) {
            this.setState(0);
         }
         break;
      case 6:
         // A positive position[3] moves state 6 into state 7, which ends on the landing bit.
         if(this.position[3] > 0) {
            this.setState(7);
         }
         break;
      case 7:
         if((this.eventFlags & 1) != 0) {
            this.setState(8);
         }
         break;
      case 8:
         if(this.animator.done) {
            this.setState(0);
         }
         break;
      case 9:
         // State 9 lasts until its animation ends and more than dashDelay (750) has passed.
         if(this.animator.done && this.stateTime > this.dashDelay) {
            this.setState(10);
         }
         break;
      case 10:
         if(this.animator.done) {
            this.setState(0);
         }
         break;
      case 11:
      case 12:
      case 13:
      case 14:
         // Hit stun ends after stunTimer, which setState took from the move's element 3.
         if(this.stateTime >= this.stunTimer) {
            this.stunTimer = 0;
            this.setState(0);
         }
         break;
      case 15:
         // Landing from state 15: an armed recovery (subState 2) leads to state 24, 25 or 26 for
         // attackVariant 0, 1 or 2. Otherwise the actor goes to state 20.
         if((this.eventFlags & 1) != 0) {
            this.stunTimer = 0;
            this.effectPlaying = true;
            this.fxAnimator.reset();
            if(this.subState == 2) {
               switch(this.attackVariant) {
               case 0:
                  this.setState(24);
                  break;
               case 1:
                  this.setState(25);
                  break;
               case 2:
                  this.setState(26);
                  break;
               default:
                  break;
               }
               break;
            }
            this.setState(20);
         }
         break;
      case 16:
         // A block lasts at least hitRecovery, and longer while standGuard (for 16) or crouchGuard (for
         // 17) stays set.
         if(this.stateTime >= this.hitRecovery && !this.standGuard) {
            this.hitRecovery = 0;
            this.setState(0);
         }
         break;
      case 17:
         if(this.stateTime >= this.hitRecovery && !this.crouchGuard) {
            this.hitRecovery = 0;
            this.setState(5);
         }
         break;
      case 18:
         if(this.animator.done) {
            // After the hold animation, the grabber plays the action after the one it held.
            this.action = (short)(this.savedAction + 1);
            this.setState(28);
         }
         break;
      case 19:
         // The grabbed actor stays in 19 only while its grabber is in state 18 or 28. With no
         // grabber it returns to 0 at once.
         if(this.linkedFrom != null && (this.linkedFrom.state == 28 || this.linkedFrom.state == 18)) {
            break;
         }
         this.setState(0);
         break;
      case 20:
         // A live actor in state 20 gets up (22) after its animation and 500, except in
         // StreamOpener modes 160, 40 and 100.
         if(StreamOpener.fightPhase != 160 && StreamOpener.fightPhase != 40 && StreamOpener.fightPhase != 100 && this.animator.done && this.stateTime > 500 && this.health > 0) {
            this.setState(22);
         }
         break;
      case 21:
      case 22:
      case 23:
         if(this.animator.done) {
            this.setState(0);
         }
         break;
      case 24:
      case 25:
      case 26:
         if(this.animator.done) {
            this.setState(0);
         }
         break;
      case 28:
         // Action exits. The landing bit leads to 8. A finished action in the air waits for
         // landing, while a grounded one clears action and returns to 0. A queued chain starts
         // once stateTime reaches routeHold.
         if((this.eventFlags & 1) != 0) {
            this.setState(8);
            break;
         }
         if(this.animator.done && !this.onGround) {
            break;
         }
         if(this.animator.done && this.onGround) {
            this.action = -1;
            this.setState(0);
            break;
         }
         if(this.chainedAction != -1 && this.stateTime >= this.routeHold) {
            this.setState(28);
         }
         break;
      default:
         break;
      }

      switch(this.state) {
      case 15: {
         int input = this.readInput();
         // A dead actor in state 15 never recovers.
         if(this.health <= 0) {
            this.subState = 1;
            break;
         }
         // A player-driven actor with subState 0 arms a recovery with input 3, 4 or 6, giving
         // attackVariant 0, 2 or 1. The arming lasts 300 and then lapses to subState 1.
         boolean recoverInput = input == 6 || input == 4 || input == 3;
         switch(this.subState) {
         case 0:
            if(!this.noInput && !this.aiControlled && recoverInput) {
               this.subState = 2;
               this.subTimer = 300;
               switch(input) {
               case 3:
                  this.attackVariant = 0;
                  break;
               case 4:
                  this.attackVariant = 2;
                  break;
               case 6:
                  this.attackVariant = 1;
                  break;
               default:
                  break;
               }
            }
            break;
         case 2:
            this.subTimer -= StreamOpener.tickDelta;
            if(this.subTimer <= 0) {
               this.subState = 1;
            }
            break;
         default:
            break;
         }
         break;
      }
      case 18:
         if(this.linked != null) {
            // The grabber pins its partner 18432 (72 << 8) ahead along its facing, at the same
            // height.
            int offset = 18432 * this.facing;
            int[] own = this.position;
            int[] other = this.linked.position;
            other[0] = own[0] + offset;
            other[1] = own[1];
         }
         break;
      default:
         break;
      }

      this.eventFlags = 0;
   }

   /**
    * Draws the body at camera-relative whole-unit coordinates, mirrored when facing is not 1.
    * First it pulls playerActor and bossActor toward each other when they are too far apart.
    * Nothing is drawn in state -1 or without an animation.
    */
   public final void drawActor(Graphics graphics) {
      if(this.state != -1) {
         int screenX = (this.position[0] >> 8) - StreamOpener.cameraX;
         int screenY = (this.position[1] >> 8) - StreamOpener.cameraY;
         if(StreamOpener.playerActor != null && StreamOpener.bossActor != null) {
            int bossX = (StreamOpener.bossActor.position[0] >> 8) - StreamOpener.cameraX;
            int playerX = (StreamOpener.playerActor.position[0] >> 8) - StreamOpener.cameraX;
            int overflow;
            // Keep both fighters within the screen width
            if((overflow = ((bossX - playerX > 0?bossX - playerX:-(bossX - playerX)) + StreamOpener.imageSet[StreamOpener.stageIndices[StreamOpener.chapter]].frameWidths[0] - StreamOpener.screenWidth) / 2) > 0) {
               // overflow is half of how far the distance plus frame width 0 of the stage image
               // set exceeds the screen, and each fighter moves inward by it. Example: distance
               // 200, width 40 and screen 176 give (240 - 176) / 2 = 32. Positions change during
               // drawing, so the next update sees the moved values.
               if(playerX > bossX) {
                  StreamOpener.playerActor.position[0] -= overflow << 8;
                  StreamOpener.bossActor.position[0] += overflow << 8;
               } else {
                  StreamOpener.playerActor.position[0] += overflow << 8;
                  StreamOpener.bossActor.position[0] -= overflow << 8;
               }
            }
         }

         if(this.animId != -1) {
            // The blink rule below applies only when StreamOpener.gameType is 4, battleState is
            // not 6 or 7, and mode is not 170 or 160.
            if(StreamOpener.gameType != 4 || StreamOpener.battleState == 6 || StreamOpener.battleState == 7 || StreamOpener.fightPhase == 170 || StreamOpener.fightPhase == 160) {
               this.animator.setSkin(this.skin);
               this.animator.draw(graphics, screenX, screenY, this.facing == 1?0:1);
               return;
            }

            // A defeated fighter blinks once its animation has finished
            if(this.state != 20 || this.state == 20 && this.health > 0 || this.state == 20 && this.health <= 0 && !this.animator.done || this.state == 20 && this.health <= 0 && this.animator.done && this.alternate) {
               this.animator.setSkin(this.skin);
               this.animator.draw(graphics, screenX, screenY, this.facing == 1?0:1);
            }

            // Flipped on every call under the blink rule, so a fighter that is down and dead is
            // drawn on every other call.
            this.alternate = !this.alternate;
         }

      }
   }

   /**
    * Returns the actor to an unused state. state -1 is skipped by drawActor, kind -1 makes
    * toString use its fallback, and position is zeroed in place if allocated. history, animators
    * and the static fields keep their values, and routeStep becomes -1 rather than the 0 of
    * clearRoute.
    */
   public final void reset() {
      this.hitRecovery = 0;
      this.stunTimer = 0;
      this.state = -1;
      this.stateTime = 0;
      this.kind = -1;
      this.active = false;
      this.onGround = true;
      this.chainedAction = -1;
      this.action = -1;
      this.standGuard = false;
      this.eventFlags = 0;
      this.comboHits = 0;
      this.health = 0;
      this.routeIndex = -1;
      this.routeStep = -1;
      this.nextFacing = 1;
      this.facing = 1;
      if(this.position != null) {
         for(int i = 0; i < this.position.length; ++i) {
            this.position[i] = 0;
         }
      }

   }

   /**
    * Runs the exit effects of the old state, then the entry effects of the new one, then picks the
    * animation and restarts stateTime. Entering 28 keeps action or takes the queued chainedAction;
    * every other state clears action and chainedAction.
    */
   public final void setState(int newState) {
      switch(this.state) {
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
         // Leaving any getting-up state starts the 3000 cooldown, so no grab lands right after
         // getting up.
         grabCooldown = 3000;
         break;
      case 28:
         // Leaving an action with no queued chain and no AI route drops the route, so the next
         // action starts matching from scratch.
         if(this.chainedAction == -1 && !this.routeActive) {
            this.clearRoute();
         }
         break;
      default:
         break;
      }

      boolean keepAction = false;
      switch(newState) {
      case 0:
         this.onGround = true;
         this.action = -1;
         this.chainedAction = -1;
         this.standGuard = false;
         this.resetCombo();
         this.clearRoute();
         break;
      case 1:
         this.resetCombo();
         this.clearRoute();
         break;
      case 2:
         this.resetCombo();
         this.clearRoute();
         break;
      case 3:
         this.resetCombo();
         this.clearRoute();
         break;
      case 4:
         this.resetCombo();
         this.clearRoute();
         break;
      case 5:
         this.resetCombo();
         this.clearRoute();
         break;
      case 6:
         this.resetCombo();
         this.clearRoute();
         break;
      case 7:
         this.resetCombo();
         this.clearRoute();
         break;
      case 8:
         this.onGround = true;
         this.resetCombo();
         this.clearRoute();
         break;
      case 11:
      case 12:
      case 13:
      case 14:
         // Entering hit stun reads pendingMove[3], so takeHit must set pendingMove before
         // this call.
         this.stunTimer = this.pendingMove[3];
         ++this.comboHits;
         this.clearRoute();
         break;
      case 15:
         // Entering state 15 counts the hit and clears any earlier recovery choice.
         this.onGround = false;
         ++this.attackCount;
         ++this.comboHits;
         this.subState = 0;
         this.subTimer = 0;
         this.clearRoute();
         break;
      case 16:
      case 17:
         this.standGuard = true;
         this.onGround = true;
         this.resetCombo();
         this.clearRoute();
         break;
      case 18:
         this.savedAction = this.action;
         break;
      case 19:
         this.crouchGuard = false;
         this.standGuard = false;
         ++this.comboHits;
         break;
      case 20:
         // Entering state 20 triggers the flash, and vibrates unless StreamOpener.fightOver is set.
         StreamOpener.triggerFlash();
         if(!StreamOpener.fightOver) {
            TextEngine.vibrate();
         }

         this.onGround = true;
         break;
      case 24:
      case 25:
      case 26:
         StreamOpener.triggerFlash();
         break;
      case 28:
         // A queued chain becomes the action and is counted in hitCount. resetCombo then clears
         // this actor's own hit count and knockback, and StreamOpener.onActionStart is told the
         // action began.
         if(this.chainedAction != -1) {
            this.action = this.chainedAction;
            this.chainedAction = -1;
            ++this.hitCount;
         }

         this.resetCombo();
         this.startTime = StreamOpener.animTicks;
         keepAction = true;
         StreamOpener.onActionStart(this);
         break;
      default:
         break;
      }

      if(!keepAction) {
         this.action = -1;
         this.chainedAction = -1;
      }

      // Leaving states 11 to 15 always uses the new state number as animation. Changing into 28
      // uses the action's animation, collisionBoxes[kind][action << 2][0], and so does re-entering
      // 28 for a chain. Other changes use the state number, and re-entering another state leaves
      // animId as it is.
      if(this.state != newState || !keepAction) {
         if(this.state == 15 || this.state == 13 || this.state == 11 || this.state == 14 || this.state == 12) {
            this.animId = newState;
         } else if(this.state != newState) {
            if(!keepAction) {
               this.animId = newState;
            } else {
               this.animId = StreamOpener.collisionBoxes[this.kind][this.action << 2][0];
            }
         }
      } else {
         this.animId = StreamOpener.collisionBoxes[this.kind][this.action << 2][0];
      }

      this.state = newState;
      this.stateTime = 0;
      this.animator.setAnim((short)this.animId);
   }

   /**
    * True when the last four slots, newest first, are a neutral shorter than staleLimit, flag 8
    * (input 4), another short neutral, and flag 8: a released double tap of input 4. think enters
    * state 2 on it.
    */
   private boolean isDoubleTapForward() {
      if((this.history[this.historyIndex] & 256) != 0 && this.history[this.historyIndex] >> 9 < staleLimit) {
         int prev1;
         if((prev1 = this.historyIndex - 1) < 0) {
            prev1 += 15;
         }

         if((this.history[prev1] & 8) != 0) {
            int prev2;
            if((prev2 = this.historyIndex - 2) < 0) {
               prev2 += 15;
            }

            if((this.history[prev2] & 256) != 0 && this.history[prev2] >> 9 < staleLimit) {
               int prev3;
               if((prev3 = this.historyIndex - 3) < 0) {
                  prev3 += 15;
               }

               if((this.history[prev3] & 8) != 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Same test with flag 4 (input 3). think enters state 4 on it.
    */
   private boolean isDoubleTapBack() {
      if((this.history[this.historyIndex] & 256) != 0 && this.history[this.historyIndex] >> 9 < staleLimit) {
         int prev1;
         if((prev1 = this.historyIndex - 1) < 0) {
            prev1 += 15;
         }

         if((this.history[prev1] & 4) != 0) {
            int prev2;
            if((prev2 = this.historyIndex - 2) < 0) {
               prev2 += 15;
            }

            if((this.history[prev2] & 256) != 0 && this.history[prev2] >> 9 < staleLimit) {
               int prev3;
               if((prev3 = this.historyIndex - 3) < 0) {
                  prev3 += 15;
               }

               if((this.history[prev3] & 4) != 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Maps StreamOpener key bits to a command; the first match wins. It returns -1 when dead,
    * paused, or StreamOpener.introLock is 5. Pairs 0/2 and 3/4 swap with facing so they stay
    * relative to the fighter; 6, 7 and 8 come from isPressed. Example: key bit 2 gives 0 when
    * facing 1 and 2 when facing -1.
    */
   private int readInput() {
      if(this.health <= 0) {
         return -1;
      } else if(StreamOpener.introLock == 5) {
         return -1;
      } else if(StreamOpener.fightOver) {
         return -1;
      } else if(StreamOpener.isPressed(131072L, 131072L)) {
         return 1;
      } else if(StreamOpener.isHeld(2L, 2L)) {
         return this.facing == 1?0:2;
      } else if(StreamOpener.isHeld(8L, 8L)) {
         return this.facing == 1?2:0;
      } else if(StreamOpener.isHeld(32768L, 32768L)) {
         return this.facing == 1?3:4;
      } else if(StreamOpener.isHeld(65536L, 65536L)) {
         return this.facing == 1?4:3;
      } else if(StreamOpener.isHeld(262144L, 262144L)) {
         return 5;
      } else if(StreamOpener.isPressed(16416L, 16416L)) {
         return 6;
      } else if(StreamOpener.isPressed(512L, 512L)) {
         return 7;
      } else if(StreamOpener.isPressed(128L, 128L)) {
         return 8;
      } else if(StreamOpener.isHeld(4096L, 4096L)) {
         return 11;
      } else {
         return StreamOpener.isHeld(532480L, 532480L)?12:-1;
      }
   }

   /**
    * True only in states 0 to 10, where new actions, buffered actions, AI goals and route playback
    * may start.
    */
   private boolean isIdleState() {
      return this.state != 0 && this.state != 5 && this.state != 3 && this.state != 1 && this.state != 2 && this.state != 4 && this.state != 6 && this.state != 7 && this.state != 8 && this.state != 9 && this.state != 10?false:true;
   }

   public final void clearBuffer() {
      this.bufferedAction = -1;
      this.bufferTimer = 0;
   }

   /**
    * Player input path, skipped for aiControlled or noInput actors. It sets the guard flags, records
    * input and matches combos, starts or buffers a matched action, then turns the command into a
    * state change for the current state.
    */
   private void think() {
      if(this.aiControlled || this.noInput) {
         return;
      }
      int input = this.readInput();
      // Guard flags are rebuilt each tick: holding 3 sets standGuard and holding 5 sets crouchGuard, only
      // while isMoveable.
      this.standGuard = false;
      this.crouchGuard = false;
      if (this.isMoveable()) {
         if (input == 3) {
            this.standGuard = true;
         } else if (input == 5) {
            this.crouchGuard = true;
         }
      }
      // Cleared before pushInput so that only a match found on this tick starts an action.
      this.pendingAction = -1;
      this.pushInput();
      this.bufferTimer -= StreamOpener.tickDelta;
      if (this.bufferTimer < 0) {
         this.clearBuffer();
      }
      // In states 0 to 10 a matched action starts at once if none is running. While busy, it is
      // buffered for 300 only when the buffer is empty and the actor is grounded; in the air the
      // buffer is cleared instead.
      if (this.isIdleState()) {
         if (this.pendingAction != -1) {
            if (this.action == -1) {
               this.action = this.pendingAction;
               this.setState(28);
               return;
            }
         } else if (this.bufferedAction >= 0) {
         }
      } else if (this.pendingAction != -1 && this.bufferedAction == -1) {
         if (this.onGround) {
            this.bufferedAction = this.pendingAction;
            this.bufferTimer = 300;
         } else {
            this.clearBuffer();
         }
      }
      if (this.bufferTimer < 0) {
         this.bufferTimer = 0;
      }
      // A buffered action fires when the actor is back in states 0 to 10 within its time, and is
      // dropped otherwise.
      if (this.bufferedAction != -1 && this.isIdleState()) {
         if (this.bufferTimer > 0) {
            this.action = this.bufferedAction;
            this.bufferedAction = -1;
            this.bufferTimer = 300;
            this.setState(28);
         } else {
            this.bufferedAction = -1;
            this.bufferTimer = 0;
         }
      }
      // The command is read again. When the static autoGuard is not 1, input 1 becomes 10 and
      // enters state 9.
      int newState = -1;
      int command = this.readInput();
      if (autoGuard != 1 && command == 1) {
         command = 10;
      }
      switch (this.state) {
         case 0:
         case 8:
            // Mapping in states 0 and 8: 0, 1, 2 enter 6 with jumpDir 2, 1, 0; 3 enters 3; 4
            // enters 1; 5 enters 5; 8 starts actionMap[0]; 10 enters 9. With no such command, the
            // double-tap checks may enter 2 or 4.
            switch (command) {
               case 0:
                  this.jumpDir = 2;
                  newState = 6;
                  break;
               case 1:
                  this.jumpDir = 1;
                  newState = 6;
                  break;
               case 2:
                  this.jumpDir = 0;
                  newState = 6;
                  break;
               case 3:
                  newState = 3;
                  break;
               case 4:
                  newState = 1;
                  break;
               case 5:
                  newState = 5;
                  break;
               case 8:
                  if (this.isIdleState()) {
                     this.action = this.actionMap[0];
                  }
                  newState = 28;
                  break;
               case 10:
                  newState = 9;
                  break;
               default:
                  break;
            }
            if (newState >= 0) {
               this.setState(newState);
               return;
            }
            if (this.isDoubleTapForward()) {
               this.setState(2);
               return;
            }
            if (this.isDoubleTapBack()) {
               this.setState(4);
               return;
            }
            break;
         case 1:
            switch (command) {
               // In state 1, no input returns to 0, and only the input-4 double tap is checked.
               case -1:
                  newState = 0;
                  break;
               case 0:
                  this.jumpDir = 2;
                  newState = 6;
                  break;
               case 1:
                  this.jumpDir = 1;
                  newState = 6;
                  break;
               case 2:
                  this.jumpDir = 0;
                  newState = 6;
                  break;
               case 3:
                  newState = 3;
                  break;
               case 4:
                  newState = 1;
                  break;
               case 5:
                  newState = 5;
                  break;
               case 8:
                  if (this.isIdleState()) {
                     this.action = this.actionMap[0];
                  }
                  newState = 28;
                  break;
               case 10:
                  newState = 9;
                  break;
               default:
                  break;
            }
            if (newState >= 0) {
               this.setState(newState);
               return;
            }
            if (this.isDoubleTapForward()) {
               this.setState(2);
               return;
            }
            break;
         case 2:
            // State 2 reacts neither to input 4 nor to no input, so it runs until another command
            // or its own exit ends it.
            switch (command) {
               case 0:
                  this.jumpDir = 2;
                  newState = 6;
                  break;
               case 1:
                  this.jumpDir = 1;
                  newState = 6;
                  break;
               case 2:
                  this.jumpDir = 0;
                  newState = 6;
                  break;
               case 3:
                  newState = 3;
                  break;
               case 5:
                  newState = 5;
                  break;
               case 8:
                  if (this.isIdleState()) {
                     this.action = this.actionMap[0];
                  }
                  newState = 28;
                  break;
               case 10:
                  newState = 9;
                  break;
               default:
                  break;
            }
            if (newState >= 0) {
               this.setState(newState);
               return;
            }
            break;
         case 3:
            switch (command) {
               case -1:
                  newState = 0;
                  break;
               case 0:
                  this.jumpDir = 2;
                  newState = 6;
                  break;
               case 1:
                  this.jumpDir = 1;
                  newState = 6;
                  break;
               case 2:
                  this.jumpDir = 0;
                  newState = 6;
                  break;
               case 3:
                  // Holding 3 in state 3 turns the actor around into state 1 only in
                  // StreamOpener.gameType 4 with battleState 2, after 200.
                  if (StreamOpener.gameType == 4 && StreamOpener.battleState == 2 && this.stateTime > 200) {
                     this.nextFacing = -this.facing;
                     newState = 1;
                  }
                  break;
               case 4:
                  newState = 1;
                  break;
               case 5:
                  newState = 5;
                  break;
               case 8:
                  if (this.isIdleState()) {
                     this.action = this.actionMap[0];
                  }
                  newState = 28;
                  break;
               case 10:
                  newState = 9;
                  break;
               default:
                  break;
            }
            if (newState >= 0) {
               this.setState(newState);
               return;
            }
            if (this.isDoubleTapBack()) {
               this.setState(4);
               return;
            }
            break;
         case 5:
            switch (command) {
               case 0:
                  this.jumpDir = 2;
                  newState = 6;
                  break;
               case 1:
                  this.jumpDir = 1;
                  newState = 6;
                  break;
               case 2:
                  this.jumpDir = 0;
                  newState = 6;
                  break;
               case 3:
                  newState = 3;
                  break;
               case 4:
                  newState = 1;
                  break;
               case 5:
                  newState = 5;
                  break;
               case 8:
                  if (this.isIdleState()) {
                     this.action = this.actionMap[0];
                  }
                  newState = 28;
                  break;
               case 10:
                  newState = 9;
                  break;
               default:
                  break;
            }
            if (newState >= 0) {
               this.setState(newState);
               return;
            }
            break;
         case 20:
            // Once the down animation ends, input picks the getting-up state: 3 gives 21, 4 gives
            // 23, and 0, 1, 2, 5, 6, 7 give 22.
            if (this.animator.done) {
               switch (command) {
                  case 0:
                  case 1:
                  case 2:
                  case 5:
                  case 6:
                  case 7:
                     newState = 22;
                     break;
                  case 3:
                     newState = 21;
                     break;
                  case 4:
                     newState = 23;
                     break;
                  default:
                     break;
               }
            }
            if (newState >= 0) {
               this.setState(newState);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Drops the route; routeStepCap 99 lifts the step cap for the next one.
    */
   public final void clearRoute() {
      this.routeIndex = -1;
      this.routeStep = 0;
      this.routeBlocked = false;
      this.routeActive = false;
      this.routeStepCap = 99;
   }

   public final boolean isAnimDone() {
      return this.animator.done;
   }

   public final int[] getPosition() {
      return this.position;
   }

   /**
    * Copies the six values for frame from jointTable[kind] and adds startTime as box[6], so box
    * needs seven ints. It returns false and leaves box unchanged when the kind has no table.
    */
   public final boolean getBounds(int[] box, int frame) {
      if (StreamOpener.jointTable[this.kind] != null) {
         int base = frame * 6;
         box[0] = StreamOpener.jointTable[this.kind][base];
         box[1] = StreamOpener.jointTable[this.kind][base + 1];
         box[2] = StreamOpener.jointTable[this.kind][base + 2];
         box[3] = StreamOpener.jointTable[this.kind][base + 3];
         box[4] = StreamOpener.jointTable[this.kind][base + 4];
         box[5] = StreamOpener.jointTable[this.kind][base + 5];
         box[6] = this.startTime;
         return true;
      }
      return false;
   }

   /**
    * Writes the token-th box active this tick into out from offset as top, left, right, bottom, in
    * whole units around the actor. type 0 gives fixed boxes in grab and some getting-up states,
    * hitBoxes rows in other non-28 states, and type-0 action records in state 28. type 1 gives
    * only action records in state 28, plus record element 7 at out[offset + 4].
    */
   public final boolean getAttackBox(int type, int token, int[] out, int offset) {
      int px = this.position[0] >> 8;
      int py = this.position[1] >> 8;
      int now = this.animator.frameTime;
      // prev is the frame time one tick back, not below 0, so a window that opens and closes
      // between two ticks still counts as active.
      int prev = 0 >= now - StreamOpener.tickDelta ? 0 : now - StreamOpener.tickDelta;
      switch (type) {
         case 0:
            if (this.state == 19 || this.state == 18) {
               // During a grab, a fixed box 24 wide and 144 tall stands with its bottom at y.
               out[offset] = py - 144;
               out[offset + 1] = px - 12;
               out[offset + 2] = px + 12;
               out[offset + 3] = py;
               return true;
            }
            if (this.state == 24 || this.state == 26 || this.state == 21 || this.state == 23) {
               out[offset] = py - 48;
               out[offset + 1] = px - 24;
               out[offset + 2] = px + 24;
               out[offset + 3] = py;
               return true;
            }
            if (this.state != 28) {
               int matched = 0;
               int idx;
               // hitBoxes rows hold six ints: start, end, top, left, right, bottom. The loop stops
               // at the (token + 1)-th active row, so token must be below countHitboxes(0) for the
               // same tick.
               for (idx = 0; idx < StreamOpener.hitBoxes[this.kind][this.state].length; idx += 6) {
                  if (StreamOpener.hitBoxes[this.kind][this.state][idx] <= now && StreamOpener.hitBoxes[this.kind][this.state][idx + 1] >= now
                        || StreamOpener.hitBoxes[this.kind][this.state][idx] <= prev && StreamOpener.hitBoxes[this.kind][this.state][idx + 1] >= prev) {
                     ++matched;
                  }
                  if (matched == token + 1) {
                     break;
                  }
               }

               out[offset] = py + StreamOpener.hitBoxes[this.kind][this.state][idx + 2];
               // Facing other than 1 mirrors and swaps the x offsets so left stays the smaller
               // value. Example: offsets 10 and 30 at px 100 give 110 to 130 facing 1, and 70 to
               // 90 otherwise.
               if (this.facing == 1) {
                  out[offset + 1] = px + StreamOpener.hitBoxes[this.kind][this.state][idx + 3];
                  out[offset + 2] = px + StreamOpener.hitBoxes[this.kind][this.state][idx + 4];
               } else {
                  out[offset + 2] = px - StreamOpener.hitBoxes[this.kind][this.state][idx + 3];
                  out[offset + 1] = px - StreamOpener.hitBoxes[this.kind][this.state][idx + 4];
               }
               out[offset + 3] = py + StreamOpener.hitBoxes[this.kind][this.state][idx + 5];
               return true;
            }
            if (this.action != -1) {
               int matched = 0;
               int idx;
               // Action records hold eight ints: type, start, end, top, left, right, bottom and
               // one extra value. Only records of the requested type count.
               for (idx = 0; idx < StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1].length; idx += 8) {
                  if (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx] == type
                        && (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= now && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= now
                        || StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= prev && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= prev)) {
                     ++matched;
                  }
                  if (matched == token + 1) {
                     break;
                  }
               }

               out[offset] = py + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 3];
               if (this.facing == 1) {
                  out[offset + 1] = px + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 4];
                  out[offset + 2] = px + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 5];
               } else {
                  out[offset + 2] = px - StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 4];
                  out[offset + 1] = px - StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 5];
               }
               out[offset + 3] = py + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 6];
               return true;
            }
            break;
         case 1:
            if (this.state != 28) {
               return false;
            }
            if (this.action != -1) {
               int matched = 0;
               int idx;
               for (idx = 0; idx < StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1].length; idx += 8) {
                  if (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx] == type
                        && (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= now && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= now
                        || StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= prev && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= prev)) {
                     ++matched;
                  }
                  if (matched == token + 1) {
                     break;
                  }
               }

               if (this.facing > 0) {
                  out[offset] = py + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 3];
                  out[offset + 1] = px + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 4];
                  out[offset + 2] = px + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 5];
                  out[offset + 3] = py + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 6];
                  out[offset + 4] = StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 7];
               } else {
                  out[offset] = py + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 3];
                  out[offset + 1] = px - StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 5];
                  out[offset + 2] = px - StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 4];
                  out[offset + 3] = py + StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 6];
                  out[offset + 4] = StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 7];
               }
               return true;
            }
            break;
         default:
            break;
      }

      return false;
   }

   /**
    * Counts the boxes of the given type active this tick, using the same tests as getAttackBox.
    * That gives the number of tokens getAttackBox can serve.
    */
   public final int countHitboxes(int type) {
      int now = this.animator.frameTime;
      int prev = 0 >= now - StreamOpener.tickDelta ? 0 : now - StreamOpener.tickDelta;
      switch (type) {
         case 0: {
            if (this.state != 28) {
               int matched = 0;
               for (int idx = 0; idx < StreamOpener.hitBoxes[this.kind][this.state].length; idx += 6) {
                  if (StreamOpener.hitBoxes[this.kind][this.state][idx] <= now && StreamOpener.hitBoxes[this.kind][this.state][idx + 1] >= now
                        || StreamOpener.hitBoxes[this.kind][this.state][idx] <= prev && StreamOpener.hitBoxes[this.kind][this.state][idx + 1] >= prev) {
                     ++matched;
                  }
               }
               return matched;
            }
            int matched = 0;
            for (int idx = 0; idx < StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1].length; idx += 8) {
               if (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx] == type
                     && (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= now && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= now
                     || StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= prev && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= prev)) {
                  ++matched;
               }
            }
            return matched;
         }
         case 1:
            if (this.state == 28) {
               int matched = 0;
               for (int idx = 0; idx < StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1].length; idx += 8) {
                  if (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx] == type
                        && (StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= now && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= now
                        || StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 1] <= prev && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 1][idx + 2] >= prev)) {
                     ++matched;
                  }
               }
               return matched;
            }
            break;
         default:
            break;
      }

      return 0;
   }

   /**
    * Horizontal velocity 36864 (144 << 8): along facing in state 1, against it in state 3. Other
    * states return false and leave vel alone.
    */
   public final boolean getWalkVelocity(int[] vel, int slot) {
      switch (this.state) {
         case 1:
            vel[0] = 36864 * this.facing;
            vel[1] = 0;
            return true;
         case 3:
            vel[0] = -(36864 * this.facing);
            vel[1] = 0;
            return true;
         default:
            return false;
      }
   }

   /**
    * Reports a one-off velocity: the pending hit reaction if there is one, else a jump takeoff,
    * else block pushback. It returns false, with vel untouched, when none applies.
    */
   public final boolean getLaunchVelocity(int[] vel, int slot) {
      int scale = 1;
      // In states 20 to 26 the vertical launch is divided by 8.
      if (this.isDownState()) {
         scale = 8;
      }
      // pendingMove is consumed by the first call after a hit. A blocked hit gives zero velocity.
      // A landed one writes its launch only with move flag 256 or while airborne; otherwise it
      // still returns true with vel unchanged.
      if (this.pendingMove != null) {
         if (this.pendingMove[7] == 1) {
            vel[1] = 0;
            vel[0] = 0;
            this.pendingMove = null;
            return true;
         }
         if ((this.pendingMove[4] & 256) != 0 || !this.onGround) {
            vel[1] = (this.pendingMove[1] << 8) / scale;
            vel[0] = -((this.pendingMove[0] << 8) * this.facing);
         }
         this.pendingMove = null;
         return true;
      }
      // Jump takeoff 50 after entering state 6 on the ground: vertical -768000 (-3000 << 8) and
      // horizontal 130560 (510 << 8), toward facing for jumpDir 0, against it for 2, none for 1.
      // Clearing onGround makes it fire once.
      if (this.state == 6 && this.stateTime >= 50 && this.onGround) {
         if (this.jumpDir == 2) {
            vel[0] = -130560 * this.facing;
            vel[1] = -768000;
         } else if (this.jumpDir == 1) {
            vel[0] = 0 * this.facing;
            vel[1] = -768000;
         } else {
            vel[0] = 130560 * this.facing;
            vel[1] = -768000;
         }
         this.jumpDir = 0;
         this.onGround = false;
         return true;
      }
      // Block pushback comes only while stateTime is still 0 after entering state 17: 256000 (1000
      // << 8) against facing.
      if (this.state == 17 && this.stateTime == 0) {
         vel[0] = -(256000 * this.facing);
         vel[1] = 0;
         return true;
      }
      return false;
   }

   /**
    * Fills param on the first tick of a state: [0] a type or -1, [2] a duration, [3] a horizontal
    * speed signed by facing, and [1] and [4] extra values. It returns true when param[0] carries
    * something; grab states always report -1.
    */
   public final boolean getSpawnData(int[] param, int mode) {
      if (this.state == 19 || this.state == 18) {
         param[0] = -1;
         return true;
      }
      // In state 28 the action's row collisionBoxes[kind][(action << 2) + 2] is copied, with
      // element 3 signed by facing, unless its element 0 is -1.
      if (this.state == 28 && this.stateTime == 0 && StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 2][0] != -1) {
         param[0] = StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 2][0];
         param[1] = StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 2][1];
         param[2] = StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 2][2];
         param[4] = StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 2][4];
         param[3] = this.facing * StreamOpener.collisionBoxes[this.kind][(this.action << 2) + 2][3];
         return true;
      }
      if ((this.state == 2 || this.state == 26 || this.state == 23) && this.stateTime == 0) {
         param[0] = 1;
         param[1] = 0;
         param[2] = this.animator.getAnimLength(this.animId);
         param[4] = 0;
         // Example: dashSpeed 12800 gives 12800 * 48 / 32 = 19200 (75 << 8) along facing, lasting
         // one run of the state's animation.
         param[3] = this.facing * this.dashSpeed * 48 / 32;
         return true;
      }
      if ((this.state == 4 || this.state == 24 || this.state == 21) && this.stateTime == 0) {
         param[0] = 1;
         param[1] = 0;
         param[2] = this.animator.getAnimLength(this.animId);
         param[4] = 0;
         param[3] = -1 * this.facing * this.dashSpeed * 48 / 32;
         return true;
      }
      // Hit states write -1 and zeros but still return false.
      if (this.state == 15 || this.state == 13 || this.state == 11 || this.state == 12 || this.state == 14) {
         param[0] = -1;
         param[1] = 0;
         param[2] = 0;
         param[4] = 0;
         param[3] = 0;
      }
      return false;
   }

   /**
    * True when the move differs from lastMove in element 0, 1, 4 or 6. An identical record is
    * treated as a hit already applied.
    */
   private boolean isMoveChanged(int[] move) {
      return this.lastMove[0] != move[0] || this.lastMove[1] != move[1] || this.lastMove[4] != move[4] || this.lastMove[6] != move[6];
   }

   /**
    * Applies a hit or grab from move to this actor. The attacker earns score and
    * shares the pause. Always returns 0. move holds launch x and y in [0] and [1], block time [2],
    * stun time [3], flags [4] and damage [5]; [6] is compared for repeats. The array is kept as
    * pendingMove and its [7] is overwritten.
    */
   public final int takeHit(Actor attacker, int[] move, int[] hitPoint) {
      // Guard flags drop when the actor cannot move. A player-driven actor with static autoGuard
      // 1 guards both ways whenever it can.
      if(!this.isMoveable()) {
         this.standGuard = false;
         this.crouchGuard = false;
      } else if(!this.aiControlled && !this.noInput && autoGuard == 1) {
         this.standGuard = true;
         this.crouchGuard = true;
      }

      boolean overlapping = StreamOpener.checkOverlap(this);
      // In StreamOpener.gameType 4 with battleState 2, a dead actor other than the leader
      // ignores hits after 5 combo hits in state 15 or 20, or after 200 in state 20.
      if(StreamOpener.gameType == 4 && StreamOpener.battleState == 2 && this != StreamOpener.leader
            && (this.health <= 0 && (this.state == 15 || this.state == 20) && this.comboHits >= 5 || this.health <= 0 && this.state == 20 && this.stateTime > 200)) {
         return 0;
      }

      // StreamOpener.gameType 3 resets both refillTimers, so updateControls refills health only
      // after 2000 without hits.
      if(StreamOpener.gameType == 3) {
         this.refillTimer = 0;
         attacker.refillTimer = 0;
      } else if(StreamOpener.gameType == 4 && !this.aiControlled && StreamOpener.battleState == 2) {
         if(this.facing != attacker.facing && this.isMoveable()) {
            this.crouchGuard = true;
            this.standGuard = true;
         } else {
            this.crouchGuard = false;
            this.standGuard = false;
         }
      }

      // In states 9 and 10 a new move is ignored unless it has flag 512, or flag 64 without flag
      // 256.
      if(this.isMoveChanged(move) && (this.state == 9 || this.state == 10) && (move[4] & 512) == 0 && ((move[4] & 64) == 0 || (move[4] & 256) != 0)) {
         return 0;
      }

      if((move[4] & 512) != 0) {
         // A grab only connects when this fighter can be grabbed
         if(!(this.onGround && grabCooldown == 0 && this.state != 5 && this.state != 17 && this.state != 20 && this.state != 21 && this.state != 22 && this.state != 23 && this.state != 24 && this.state != 25 && this.state != 26)) {
            return 0;
         }

         // The grabbed actor enters 19 and the attacker 18, and the pair is linked. The 3000
         // cooldown keeps another grab from landing until it counts down.
         grabCooldown = 3000;
         this.setState(19);
         attacker.setState(18);
         this.linkedFrom = attacker;
         attacker.linked = this;
         return 0;
      }

      // A new move is blocked when standGuard and the move lacks flag 4, or when crouchGuard, the move
      // lacks flag 2 and the attacker is grounded.
      if(this.isMoveChanged(move) && this.standGuard && (move[4] & 4) == 0 || this.isMoveChanged(move) && this.crouchGuard && (move[4] & 2) == 0 && attacker.onGround) {
         StreamOpener.spawnEffect(1, hitPoint, move, this.facing);
         this.saveMove(move);
         this.pendingMove = move;
         this.pendingMove[7] = 1;
         // Each blocked hit adds move[2], capped at 400. Example: 150 and then 300 give 150 and
         // then 400.
         this.hitRecovery += move[2];
         if(this.hitRecovery > 400) {
            this.hitRecovery = 400;
         }

         if(this.crouchGuard && (move[4] & 4) != 0) {
            this.setState(17);
         } else {
            this.setState(16);
         }

         // Heavy moves (flag 64) pause both fighters for 100 instead of 50 and push 1536 instead
         // of 768, against this actor's facing.
         int pause = (move[4] & 64) != 0?100:50;
         attacker.pauseTimer = pause;
         this.pauseTimer = pause;
         int push = (move[4] & 64) != 0?1536:768;
         this.knockbackSpeed = -this.facing * push;
         this.knockbackForce = this.knockbackSpeed;
      } else if(this.isMoveChanged(move) && (this.eventFlags & 1) == 0) {
         this.saveMove(move);
         this.pendingMove = move;
         this.pendingMove[7] = 0;
         this.stunTimer = move[3];
         // Damage decays with each consecutive hit of the combo
         int damage = this.pendingMove[5] << 8;

         // Damage is kept as value << 8 and multiplied by 245/256 once per prior combo hit beyond
         // the first. Example: damage 10 on the third hit (comboHits 2) gives 2560 * 245 >> 8 =
         // 2450, so health drops by 9.
         for(int i = 1; i < this.comboHits; ++i) {
            damage = (int)(damage * 245L >> 8);
         }

         this.health -= damage >> 8;
         StreamOpener.onHitLanded(this);
         // The attacker earns 30 while airborne, then one bonus: 100 for the action at animData
         // entry 64 or for flag 512, 30 for flag 4, and with flag 16 or 8 either 20 or 15 with
         // flag 32, or 50 with flag 64.
         if(!attacker.onGround) {
            attacker.score += 30;
         }

         if(attacker.action == StreamOpener.animData[attacker.kind][64]) {
            attacker.score += 100;
         } else if((move[4] & 512) != 0) {
            attacker.score += 100;
         } else if((move[4] & 4) != 0) {
            attacker.score += 30;
         } else if((move[4] & 16) != 0) {
            if((move[4] & 32) != 0) {
               attacker.score += 20;
            } else if((move[4] & 64) != 0) {
               attacker.score += 50;
            }
         } else if((move[4] & 8) != 0) {
            if((move[4] & 32) != 0) {
               attacker.score += 15;
            } else if((move[4] & 64) != 0) {
               attacker.score += 50;
            }
         }

         int pause = (move[4] & 64) != 0?100:50;
         attacker.pauseTimer = pause;
         this.pauseTimer = pause;
         boolean launched = false;
         // A grounded, non-launching hit on a live actor, outside overlap and states 20 to 26,
         // gives hit stun 12, 13 or 14 for move flag 4, 2 or 1, else 11. Anything else sends the
         // actor into state 15.
         if(this.onGround && (move[4] & 256) == 0 && !overlapping && this.health > 0 && !this.isDownState()) {
            if((this.pendingMove[4] & 4) != 0) {
               this.setState(12);
            } else if((this.pendingMove[4] & 2) != 0) {
               this.setState(13);
            } else if((this.pendingMove[4] & 1) != 0) {
               this.setState(14);
            } else {
               this.setState(11);
            }
         } else {
            this.setState(15);
            launched = true;
         }

         int push = (move[4] & 64) != 0?4915:2457;
         // Push is 4915 with flag 64, else 2457, against facing. In state 15 it adds to the
         // previous push, so repeated hits push further.
         if(launched) {
            this.knockbackSpeed += -this.facing * push;
         } else {
            this.knockbackSpeed = -this.facing * push;
         }

         this.knockbackForce = this.knockbackSpeed;
         StreamOpener.spawnEffect(2, hitPoint, move, this.facing);
         // Flags 256 or 128 also trigger the flash and effect 3.
         if((this.pendingMove[4] & 384) != 0) {
            StreamOpener.triggerFlash();
            StreamOpener.spawnEffect(3, hitPoint, move, this.facing);
         }
      }

      return 0;
   }

   /**
    * True only in states 20 to 26.
    */
   private boolean isDownState() {
      return this.state != 20 && this.state != 21 && this.state != 22 && this.state != 23 && this.state != 24 && this.state != 25 && this.state != 26?false:true;
   }

   private void saveMove(int[] move) {
      this.lastMove[0] = move[0];
      this.lastMove[1] = move[1];
      this.lastMove[4] = move[4];
      this.lastMove[6] = move[6];
      this.lastMove[7] = move[7];
   }

   /**
    * Ends the combo counted against this actor. With more than one hit it adds 30 per hit to this
    * actor's own score (4 hits give 120), then clears knockbackSpeed and both counters.
    */
   private void resetCombo() {
      if(this.comboHits > 1) {
         this.score += 30 * this.comboHits;
      }

      this.knockbackSpeed = 0;
      this.attackCount = 0;
      this.comboHits = 0;
   }

   /**
    * Event input from outside: 8 raises the landing bit, and 2 or 4 raise bit 2. update clears
    * both at its end.
    */
   public final void setFlags(int flag) {
      switch(flag) {
      case 2:
      case 4:
         this.eventFlags |= 2;
         break;
      case 8:
         this.eventFlags |= 1;
         return;
      default:
         break;
      }

   }

   /**
    * Falls back to a fixed string while kind is negative, as after reset.
    */
   public final String toString() {
      return this.kind >= 0?StreamOpener.nameOf(this.kind):"ErrMac";
   }

   /**
    * Phase of the current action: -1 for none, 0 before frameRanges start, 1 from start to end
    * inclusive, 2 after end.
    */
   private int getActionPhase() {
      if (this.action == -1) {
         return -1;
      }
      int i = this.action << 2;
      if (this.stateTime < this.frameRanges[i]) {
         return 0;
      }
      if (this.stateTime > this.frameRanges[i + 1]) {
         return 2;
      }
      return 1;
   }

   // Time left until the current phase of the action ends.
   private int getTimeUntilPhaseEnd() {
      // Time left in the current phase: until the active start, until the active end, or until the
      // animation length. Example: active 100 to 180 at stateTime 120 gives 60.
      int phase;
      if ((phase = this.getActionPhase()) == -1) {
         return -1;
      }
      int i = this.action << 2;
      int activeStart = this.frameRanges[i];
      int activeEnd = this.frameRanges[i + 1];
      int length = this.animator.getAnimLength(this.animId);
      if (phase == 0) {
         return activeStart - this.stateTime;
      }
      if (phase == 1) {
         return activeEnd - this.stateTime;
      }
      return length - this.stateTime;
   }

   /**
    * Flag word of the current action from frameRanges, or -1 for none; the AI tests it with masks
    * 0x201 and 0x40.
    */
   private int getActionFlags() {
      if (this.action == -1) {
         return -1;
      }
      short act = this.action;
      return this.frameRanges[(act << 2) + 3];
   }

   /**
    * Picks an allowed action whose frameRanges start is below maxDist, which the AI sets to the
    * opponent's time left in its phase, so only actions fast enough qualify. Example: allowed
    * actions with starts 120 and 300 and maxDist 200 leave only the first.
    */
   private int pickAction(int maxDist) {
      long mask = 0L;
      int count = StreamOpener.collisionBoxes[this.kind].length / 4;
      for (int i = 0; i < count; i++) {
         if ((this.actionMask & 1L << i) != 0L && this.frameRanges[i << 2] < maxDist) {
            mask |= 1 << i;
         }
      }
      // In states 9 and 10 only the action at animData[kind][64] may be picked.
      if (this.state == 10 || this.state == 9) {
         mask &= 1 << StreamOpener.animData[this.kind][64];
      }
      long picked;
      // On the ground the action at animData[kind][60] is excluded. In the air it is the only
      // choice, whatever actionMask says.
      if (this.onGround) {
         picked = mask & ~(1 << StreamOpener.animData[this.kind][60]);
      } else {
         picked = 1 << StreamOpener.animData[this.kind][60];
      }
      // StreamOpener.bitIndex turns the mask into one action index; the callers treat -1 as none.
      return StreamOpener.bitIndex(picked);
   }

   /**
    * Same choice as pickAction, without the start-up limit.
    */
   private int pickDefaultAction() {
      long mask = this.actionMask;
      if (this.state == 10 || this.state == 9) {
         mask &= 1 << StreamOpener.animData[this.kind][64];
      }
      long picked;
      if (this.onGround) {
         picked = mask & ~(1 << StreamOpener.animData[this.kind][60]);
      } else {
         picked = 1 << StreamOpener.animData[this.kind][60];
      }
      return StreamOpener.bitIndex(picked);
   }

   /**
    * Outside StreamOpener.gameType 4 the opponent is the other of playerActor and bossActor; in
    * gameType 4 it is the leader.
    */
   private Actor getOpponent() {
      if (StreamOpener.gameType != 4) {
         if (this == StreamOpener.playerActor) {
            return StreamOpener.bossActor;
         }
         return StreamOpener.playerActor;
      }
      return StreamOpener.leader;
   }

   /**
    * True in states 0, 3, 5, 16 and 17, and in states 21 to 26 after 200. Guard flags may be
    * raised only then.
    */
   public final boolean isMoveable() {
      if (this.state == 0 || this.state == 16 || this.state == 5
          || this.state == 17 || this.state == 3
          || ((this.state == 24 || this.state == 25 || this.state == 26
               || this.state == 21 || this.state == 22 || this.state == 23)
              && this.stateTime > 200)) {
         return true;
      }
      return false;
   }

   /**
    * AI brain, run after think each update. It computes aggression, picks or reacts with a goal,
    * runs the goal's steps through setState and the route fields, and finishes with per-state
    * responses to being hit or downed.
    */
   private void updateAiGoals() {
      // The condition amounts to active, aiControlled and not aiDisabled.
      if (this.active && this.aiControlled && (!this.aiControlled || !this.aiDisabled)) {
         this.goalTimer += StreamOpener.tickDelta;
         // Aggression is aiLevel * 3, plus the attack streak beyond 5 while its window is open,
         // plus a mode-dependent StreamOpener value, capped at 10. Example: aiLevel 2 and a streak
         // of 7 give 6 + 2 = 8 before the mode term.
         this.aggression = StreamOpener.aiLevel * 3;
         comboWindow -= StreamOpener.tickDelta;
         if (0 < comboWindow) {
            this.aggression += (0 >= comboStreak - 5 ? 0 : comboStreak - 5);
         }
         if (StreamOpener.gameType == 1) {
            this.aggression += StreamOpener.arcadeLevel;
         } else if (StreamOpener.gameType == 2) {
            this.aggression += StreamOpener.survivalWins;
         } else if (StreamOpener.gameType == 4) {
            this.aggression += StreamOpener.roundNumber;
         }
         if (this.aggression > 10) {
            this.aggression = 10;
         }
         Actor opponent = this.getOpponent();
         // The AI leaves a block as soon as hitRecovery has passed, whatever the guard flags.
         if (this.state == 16 && this.stateTime >= this.hitRecovery) {
            this.setState(0);
         } else if (this.state == 17 && this.stateTime >= this.hitRecovery) {
            this.setState(5);
         }
         // A deferred punish starts the fastest fitting action when idle with no goal; the
         // deferral ends even if none fits.
         if (this.isIdleState() && this.action == -1 && this.aiGoal == -1 && this.deferred) {
            int picked;
            if ((picked = this.pickAction(opponent.getTimeUntilPhaseEnd())) != -1) {
               this.action = (short) picked;
               this.setState(28);
            }
            this.aiGoal = -1;
            this.deferred = false;
         }
         if (this.goalTimer > 3000) {
            this.aiGoal = -1;
            this.aiStep = 0;
            this.goalTimer = 0;
         }
         // A new goal: from goalLists[0] when the opponent is down; goal 9 with chance 1 in
         // aggression + 1 when the opponent is in state 15, else 6; otherwise uniform over 0 to
         // 12.
         if (this.isIdleState() && this.action == -1 && this.aiGoal == -1 && !this.deferred) {
            if (opponent.state == 20) {
               this.aiGoal = goalLists[0][(StreamOpener.random.nextInt() & 0x7fffffff) % goalLists[0].length];
            } else if (opponent.state == 15) {
               this.aiGoal = (StreamOpener.random.nextInt() & 0x7fffffff) % (this.aggression + 1) == 0 ? 9 : 6;
            } else {
               this.aiGoal = (StreamOpener.random.nextInt() & 0x7fffffff) % 13;
            }
            // waitTime is 300 - 30 * aggression plus a random 0 to 700 - 70 * aggression. Example:
            // aggression 4 gives 180 to 600, and aggression 10 gives 0.
            this.waitTime = 300 - this.aggression * 30 + ((StreamOpener.random.nextInt() & 0x7fffffff) % (700 - 70 * this.aggression + 1));
            // The sum ranges over aggression to 10, so only 10 passes: the chance is 1 in 11 -
            // aggression (1 in 5 at aggression 6, certain at 10).
            this.wary = this.aggression + (StreamOpener.random.nextInt() & 0x7fffffff) % (10 - this.aggression + 1) > 9;
            this.aiStep = 0;
            this.goalTimer = 0;
         }
         // In StreamOpener.gameType 4 with fightPhase 150, actors other than the leader neither guard
         // nor feint.
         if (StreamOpener.gameType == 4 && StreamOpener.fightPhase == 150 && StreamOpener.leader != this) {
            this.standGuard = false;
            this.crouchGuard = false;
            this.wary = false;
         } else {
            // Each guard flag passes for sums 7 to 10: 4 chances in 11 at aggression 0, 4 in 7 at
            // 4, and always from 7 on.
            this.standGuard = this.aggression + (StreamOpener.random.nextInt() & 0x7fffffff) % (10 - this.aggression + 1) > 6;
            this.crouchGuard = this.aggression + (StreamOpener.random.nextInt() & 0x7fffffff) % (10 - this.aggression + 1) > 6;
            if (this.wary && this.isMoveable()) {
               this.standGuard = true;
               this.crouchGuard = true;
            }
         }
         // Reactive play: while the opponent's action is in start-up, a fast enough action
         // interrupts it if the opponent is grounded. A flag 0x201 action leads to goal 13, a flag
         // 0x40 action to goal 14, and anything else defers. During the active phase an airborne
         // opponent leads to goal 15. Recovery always defers.
         int oppPhase;
         if (this.wary && this.isIdleState() && this.onGround
             && (oppPhase = opponent.getActionPhase()) != -1) {
            int picked = this.pickAction(opponent.getTimeUntilPhaseEnd());
            int oppFlags = opponent.getActionFlags();
            if (oppPhase == 0) {
               if (picked == -1) {
                  if (opponent.onGround) {
                     if ((oppFlags & 0x201) != 0) {
                        this.aiGoal = 13;
                        this.aiStep = 0;
                     } else if ((oppFlags & 0x40) != 0) {
                        this.aiGoal = 14;
                        this.aiStep = 0;
                     } else {
                        this.deferred = true;
                     }
                  } else {
                     this.deferred = true;
                  }
               } else if (opponent.onGround) {
                  this.aiGoal = -1;
                  this.action = (short) picked;
                  this.setState(28);
               } else {
                  this.deferred = true;
               }
            } else if (oppPhase == 1) {
               if (opponent.onGround) {
                  if ((oppFlags & 0x201) != 0) {
                     this.aiGoal = 13;
                     this.aiStep = 0;
                  } else if ((oppFlags & 0x40) != 0) {
                     this.aiGoal = 14;
                     this.aiStep = 0;
                  } else {
                     this.deferred = true;
                  }
               } else {
                  this.aiGoal = 15;
                  this.aiStep = 0;
               }
            } else if (oppPhase == 2) {
               this.deferred = true;
            }
         }
         // Goals start only in states 0 to 10, grounded, once waitTime has passed in the current
         // state.
         boolean ready = this.isIdleState() && this.onGround && this.stateTime >= this.waitTime;
         switch (this.aiGoal) {
            case 0:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(2);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 0 enters state 2, then starts actionMap[0] once that animation ends or
                     // 150 has passed.
                     if (this.state == 2 && (this.isAnimDone() || this.stateTime > 150)) {
                        this.action = this.actionMap[0];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        // Goal 1 jumps toward facing; goal 4 below jumps in a random direction.
                        this.jumpDir = 0;
                        this.setState(6);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 2:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.jumpDir = 0;
                        this.setState(6);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 2 jumps, then a coin flip makes it attack with actionMap[2] either in
                     // state 6 or after reaching state 7, 100 into that state.
                     if ((StreamOpener.random.nextInt() & 0x7fffffff) % 2 == 0) {
                        this.aiStep++;
                        break;
                     }
                     this.aiStep += 2;
                     break;
                  case 2:
                     if (this.state == 6 && this.stateTime > 100) {
                        this.action = this.actionMap[2];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  case 3:
                     if (this.state == 7 && this.stateTime > 100) {
                        this.action = this.actionMap[2];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 3:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(1);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 3 first stays in state 1 for waitTime, then jumps and attacks like
                     // goal 2.
                     if (this.state == 1 && this.stateTime > this.waitTime) {
                        this.setState(6);
                        this.aiStep++;
                     }
                     break;
                  case 2:
                     if ((StreamOpener.random.nextInt() & 0x7fffffff) % 2 == 0) {
                        this.aiStep++;
                        break;
                     }
                     this.aiStep += 2;
                     break;
                  case 3:
                     if (this.state == 6 && this.stateTime > 100) {
                        this.action = this.actionMap[2];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  case 4:
                     if (this.state == 7 && this.stateTime > 100) {
                        this.action = this.actionMap[2];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 4:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.jumpDir = (StreamOpener.random.nextInt() & 0x7fffffff) % 3;
                        this.setState(6);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 5:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(9);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 5 enters state 9 and starts the animData entry 64 action once state 10
                     // is reached.
                     if (this.state == 10) {
                        this.action = (short) StreamOpener.animData[this.kind][64];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 6:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(2);
                        this.aiStep = 1 + (StreamOpener.random.nextInt() & 0x7fffffff) % 2;
                     }
                     break;
                  case 1:
                     // Goal 6 enters state 2, then after 90 or at the animation end starts a
                     // random route with a step cap of 99, 3 or 5. update plays it, and the goal
                     // ends when clearRoute clears routeActive.
                     if (this.stateTime >= 90) {
                        this.routeActive = true;
                        this.routeIndex = (short) ((StreamOpener.random.nextInt() & 0x7fffffff) % this.routes.length);
                        switch ((StreamOpener.random.nextInt() & 0x7fffffff) % 3) {
                           case 0:
                              this.routeStepCap = 99;
                              break;
                           case 1:
                              this.routeStepCap = 3;
                              break;
                           case 2:
                              this.routeStepCap = 5;
                              break;
                           default:
                              break;
                        }
                        this.aiStep = 3;
                     }
                     break;
                  case 2:
                     if (this.isAnimDone()) {
                        this.routeActive = true;
                        this.routeIndex = (short) ((StreamOpener.random.nextInt() & 0x7fffffff) % this.routes.length);
                        switch ((StreamOpener.random.nextInt() & 0x7fffffff) % 3) {
                           case 0:
                              this.routeStepCap = 99;
                              break;
                           case 1:
                              this.routeStepCap = 3;
                              break;
                           case 2:
                              this.routeStepCap = 5;
                              break;
                           default:
                              break;
                        }
                        this.aiStep = 3;
                     }
                     break;
                  case 3:
                     if (!this.routeActive) {
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 7:
               switch (this.aiStep) {
                  case 0:
                     if (ready && this.isIdleState()) {
                        // Goal 7 starts the last route with no step cap.
                        this.routeActive = true;
                        this.routeIndex = (short) (this.routes.length - 1);
                        this.routeStepCap = 99;
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 8:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.action = this.actionMap[4];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 9:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(2);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 9 enters state 2, then starts a default action after 80 + waitTime or
                     // at the animation end. A coin flip then repeats it from step 0 or ends it.
                     if (this.stateTime <= 80 + this.waitTime && !this.isAnimDone()) {
                        break;
                     }
                     this.action = (short) this.pickDefaultAction();
                     this.setState(28);
                     this.aiStep++;
                     break;
                  case 2:
                     if ((StreamOpener.random.nextInt() & 0x7fffffff) % 2 == 0) {
                        this.aiStep = 0;
                        break;
                     }
                     this.aiGoal = -1;
                     break;
                  default:
                     break;
               }
               break;
            case 10:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(4);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 10 enters state 4, then starts a default action after 150 or at the
                     // animation end.
                     if (this.stateTime <= 150 && !this.isAnimDone()) {
                        break;
                     }
                     this.action = (short) this.pickDefaultAction();
                     this.setState(28);
                     this.aiGoal = -1;
                     break;
                  default:
                     break;
               }
               break;
            case 11:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(5);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 11 stays in state 5 for 200, then starts actionMap[1].
                     if (this.state == 5 && this.stateTime > 200) {
                        this.action = this.actionMap[1];
                        this.setState(28);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 12:
               switch (this.aiStep) {
                  case 0:
                     if (ready) {
                        if ((StreamOpener.random.nextInt() & 0x7fffffff) % 2 == 0) {
                           this.setState(1);
                           this.aiStep++;
                        } else {
                           this.setState(3);
                           this.aiStep++;
                        }
                     }
                     break;
                  case 1:
                     // Goal 12 walks toward or away from the opponent for 500, then returns to 0.
                     if (this.stateTime > 500) {
                        this.setState(0);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 13:
               switch (this.aiStep) {
                  case 0:
                     if (this.isIdleState()) {
                        this.setState(5);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 13 holds state 5 until the opponent's action leaves start-up and
                     // active phases, then punishes with the fastest fitting action.
                     if (opponent.getActionPhase() != 0 && opponent.getActionPhase() != 1) {
                        this.aiStep++;
                     }
                     break;
                  case 2: {
                     int picked;
                     if ((picked = this.pickAction(opponent.getTimeUntilPhaseEnd())) != -1) {
                        this.action = (short) picked;
                        this.setState(28);
                     }
                     this.aiGoal = -1;
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 14:
               switch (this.aiStep) {
                  case 0:
                     if (this.isIdleState()) {
                        this.setState(9);
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 14 holds state 9 until the opponent's action reaches recovery, then
                     // defers the punish.
                     if (opponent.getActionPhase() == 2) {
                        this.deferred = true;
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 15:
               switch (this.aiStep) {
                  case 0:
                     if (this.isIdleState()) {
                        this.setState(3);
                        this.deferred = true;
                        this.aiStep++;
                     }
                     break;
                  case 1:
                     // Goal 15 steps into state 3 with a deferred punish and returns to 0 once the
                     // opponent leaves start-up and active phases.
                     if (opponent.getActionPhase() != 0 && opponent.getActionPhase() != 1) {
                        this.setState(0);
                        this.aiGoal = -1;
                     }
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
         // Aggression caps route length: below 2 one step, below 4 two, below 6 three, below 8
         // four, else 99. Example: a cap of 5 picked by goal 6 becomes 2 at aggression 3.
         int maxSteps;
         if (this.aggression < 2) {
            maxSteps = 1;
         } else if (this.aggression < 4) {
            maxSteps = 2;
         } else if (this.aggression < 6) {
            maxSteps = 3;
         } else if (this.aggression < 8) {
            maxSteps = 4;
         } else {
            maxSteps = 99;
         }
         if (maxSteps < this.routeStepCap) {
            this.routeStepCap = (short) maxSteps;
         }
         // Being hit or blocking ends the goal. In state 15 a live AI arms a recovery only above
         // aggression 2 (variant 1, or 2 above 8). In state 20 it gets up as soon as the animation
         // ends, or closes the combo if dead.
         switch (this.state) {
            case 11:
            case 12:
            case 13:
            case 14:
               this.aiGoal = -1;
               return;
            case 15:
               this.aiGoal = -1;
               if (this.health > 0) {
                  if (this.aggression > 8) {
                     this.subState = 2;
                     this.subTimer = 300;
                     this.attackVariant = 2;
                     return;
                  }
                  if (this.aggression > 5) {
                     this.subState = 2;
                     this.subTimer = 300;
                     this.attackVariant = 1;
                     return;
                  }
                  if (this.aggression > 2) {
                     this.subState = 2;
                     this.subTimer = 300;
                     this.attackVariant = 1;
                     return;
                  }
               }
               break;
            case 16:
            case 17:
               this.aiGoal = -1;
               return;
            case 20:
               if (this.isAnimDone()) {
                  if (this.health > 0) {
                     this.aiGoal = -1;
                     this.setState(22);
                     return;
                  }
                  this.resetCombo();
               }
               break;
            default:
               break;
         }
         return;
      }
      // An actor marked noInput that reaches here drops its goal and guards.
      if (this.noInput) {
         this.aiGoal = -1;
         this.aiStep = 0;
         this.standGuard = false;
         this.crouchGuard = false;
      }
   }

   /**
    * Dummy control for the practice dummy. It refills health after 2000 on refillTimer, applies
    * StreamOpener.guardSetting, recoverySetting and dummyAction, and decides aiControlled and
    * aiDisabled for the next update.
    */
   private void updateControls() {
      if (!this.practiceDummy) {
         return;
      }
      this.refillTimer += StreamOpener.tickDelta;
      if (this.refillTimer > 2000) {
         this.health = 100;
         if (this.state == 16 || this.state == 17) {
            this.setState(0);
         }
         this.standGuard = false;
         this.crouchGuard = false;
      } else if (this.isMoveable() && StreamOpener.guardSetting == 1) {
         this.standGuard = true;
         this.crouchGuard = true;
      }
      // guardSetting 0 never guards. 2 guards whenever movable. 1 guards when movable unless
      // health was just refilled.
      switch (StreamOpener.guardSetting) {
         case 0:
            this.standGuard = false;
            this.crouchGuard = false;
            break;
         case 2:
            if (this.isMoveable()) {
               this.standGuard = true;
               this.crouchGuard = true;
               break;
            }
            this.standGuard = false;
            this.crouchGuard = false;
            break;
         default:
            break;
      }
      // dummyAction 8 hands the actor to updateAiGoals; any other value clears aiControlled, so
      // think reads input unless noInput is set.
      if (StreamOpener.dummyAction == 8) {
         this.aiControlled = true;
         this.aiDisabled = false;
      } else {
         this.aiControlled = false;
         this.aiDisabled = true;
      }
      switch (this.state) {
         case 0:
            // After 1000 in neutral the dummy repeats its set behaviour: 1 state 5; 2, 3, 4 jump
            // with jumpDir 1, 0, 2; 5 actionMap[4]; 6 action 1; 7 action 3; 9 actionMap[0].
            if (this.stateTime >= 1000) {
               switch (StreamOpener.dummyAction) {
                  case 0:
                     break;
                  case 1:
                     this.setState(5);
                     break;
                  case 2:
                     this.jumpDir = 1;
                     this.setState(6);
                     break;
                  case 3:
                     this.jumpDir = 0;
                     this.setState(6);
                     break;
                  case 4:
                     this.jumpDir = 2;
                     this.setState(6);
                     break;
                  case 5:
                     this.action = this.actionMap[4];
                     this.setState(28);
                     break;
                  case 6:
                     this.action = 1;
                     this.setState(28);
                     break;
                  case 7:
                     this.action = 3;
                     this.setState(28);
                     break;
                  case 9:
                     this.action = this.actionMap[0];
                     this.setState(28);
                     break;
                  default:
                     break;
               }
            }
            break;
         case 5:
            // State 5 is held only for dummyAction 1 or 8.
            if (StreamOpener.dummyAction != 1 && StreamOpener.dummyAction != 8) {
               this.setState(0);
            }
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            break;
         case 15:
            // recoverySetting 0 never recovers. 1, 2 and 3 arm variants 2, 0 and 1. 4 picks one of
            // those four at random.
            switch (StreamOpener.recoverySetting) {
               case 0:
                  this.subState = 1;
                  break;
               case 1:
                  this.subState = 2;
                  this.subTimer = 300;
                  this.attackVariant = 2;
                  break;
               case 2:
                  this.subState = 2;
                  this.subTimer = 300;
                  this.attackVariant = 0;
                  break;
               case 3:
                  this.subState = 2;
                  this.subTimer = 300;
                  this.attackVariant = 1;
                  break;
               case 4:
                  switch ((StreamOpener.random.nextInt() & 0x7fffffff) % 4) {
                     case 0:
                        this.subState = 1;
                        break;
                     case 1:
                        this.subState = 2;
                        this.subTimer = 300;
                        this.attackVariant = 2;
                        break;
                     case 2:
                        this.subState = 2;
                        this.subTimer = 300;
                        this.attackVariant = 0;
                        break;
                     case 3:
                        this.subState = 2;
                        this.subTimer = 300;
                        this.attackVariant = 1;
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 16:
         case 17:
            break;
         case 19:
            this.standGuard = false;
            this.crouchGuard = false;
            break;
         case 20:
            break;
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
            if (this.isMoveable() && StreamOpener.guardSetting == 1) {
               this.standGuard = true;
               this.crouchGuard = true;
            }
            break;
         default:
            break;
      }
   }

   static {
      // With staleLimit 200, a release held 150 between two taps keeps a double tap, while 200 or
      // more breaks it.
      staleLimit = 200;
      // Laid out as described for resolveInput. The order matters because the first entry that
      // matches wins.
      comboTable = new byte[]{3, 3, 8, 2, 4, 1, 3, 4, 2, 8, 4, 3, 2, 4, 8, 2, 2, 2, 4, 5, 2, 4, 8, 6, 2, 8, 4, 7, 2, 8, 8, 8, 2, 2, 2, 0, 2, 2, 8, 9, 2, 4, 4, 10, 1, 4, 11, 1, 8, 12, 1, 1, 13, 1, 2, 14, 0};
      autoGuard = 0;
      // Only row 0 is read in this class, by updateAiGoals when the opponent is down.
      goalLists = new byte[][]{{12}, {10, 5}, {3, 5, 6, 7, 9, 0, 11, 2}};
      // One row per kind, shared by reference as actionMap in spawn, so kind must be 0 to 7 here.
      actionTable = new byte[][]{{7, 12, 6, 11, 4}, {7, 4, 6, 5, 4}, {7, 15, 6, 17, 4}, {7, 4, 6, 8, 4}, {7, 15, 6, 17, 4}, {7, 5, 6, 2, 4}, {7, 15, 6, 17, 4}, {7, 5, 6, 2,
                                                                                                                                                             4}};
   }
}
