/*
 * Holds one battle's state in static fields and runs it from the server's battle packet to
 * teardown. readBattle hands the packet to readBattleData, which reads the header, calls
 * enterBattle to show the battle UI and load the shared sprites, and builds the four rosters
 * through the setTeam methods. It then derives the per-side turn order in rebuildOrder; addUnit
 * and readUnitUpdate add units later. Each frame, update and paint walk the rosters and the
 * sliding message band driven by phase and textY, while createEffectA/B pick hit animations
 * through selectEffect. resetBattle releases the cached resources and nulls the rosters, so
 * roster-walking methods need a loaded battle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle state: the four unit rosters, the hit effects and the scrolling
 * message overlay.
 */
public class BattleManager {

    /**
     * -1 means no battle: resetBattle writes -1, engage writes 0 while waiting for server data,
     * and enterBattle, initBattle and readBattleData store the id sent by the server.
     */
    public static int         battleId    = -1;
    /**
     * updateMessages recomputes this every call from the message count and textY, so writes from
     * elsewhere last only until the next frame; paintMessages draws nothing while it is 0.
     */
    public static byte        phase       =  0;        // 0 = idle, 1 = showing messages, 2 = hiding
    /**
     * Read as one byte from the battle packet header, right before stageTime; it stays -1 until
     * the first battle packet is parsed, and resetBattle does not touch it.
     */
    public static byte        stage       = (byte)-1;
    /**
     * Filled from a short in the battle header by readBattleData, or directly by initBattle.
     */
    public static short       battleSpeed;
    /**
     * Read from the battle header as a short immediately after stage.
     */
    public static short       stageTime    =  0;
    /**
     * Set by engage to the map monster that started the fight; resetBattle calls setState((byte)4)
     * on it before dropping the reference.
     */
    public static Monster     currentScene;
    /**
     * First byte of the battle packet, read before battleId.
     */
    public static byte        sceneType   =  0;

    // Team structure
    // A: player's side (mode 0)
    // B: opposing side (mode 1)
    // C: creatures on side A
    // D: creatures on side B

    public static Combatant[] teamA;
    /**
     * Built by setTeamB as Person objects in mode 1; resetBattle disposes each entry and nulls the
     * slot.
     */
    public static Combatant[] teamB;
    /**
     * Built by setTeamC and may hold creatures reused from Game.player.findNpc. resetBattle clears
     * inWorldSpace on each entry, skips dispose for entries that are MapLayer instances, and nulls
     * the slot either way.
     */
    public static Combatant[] teamC;
    /**
     * Built by setTeamD as Creature objects in mode 1 with kind2 holding the owner id; disposed
     * and nulled entry by entry in resetBattle.
     */
    public static Combatant[] teamD;

    // Id lists read with the battle data
    public static int[]       teamAIds;
    /**
     * Like teamAIds, this receives an id array while readBattleData parses side D (teamAIds gets
     * side C's ids). Both are replaced by empty arrays by rebuildOrder, which runs at the end of
     * that read and after every addUnit, so after loading they hold no ids.
     */
    public static int[]       teamDIds;
    // Turn order of side B and side A
    public static int[]       orderB;
    /**
     * Side A counterpart of orderB, built by rebuildOrder from teamA and teamC with the same
     * owner-then-creatures layout.
     */
    public static int[]       orderA;
    /** Bumped each time the turn order is rebuilt. */
    public static int         orderVersion = 0;
    public static int         pendingCount = 0;

    // Shared number/text sprites
    public static Sprite2 numGreen;
    /**
     * numRed, numGreen, numBlue, battleText and textEffect are loaded by loadResources with their
     * frame caches built, and resetBattle releases each from ResourceCache by its name field
     * before nulling it.
     */
    public static Sprite2 numRed;
    public static Sprite2 numBlue;
    public static Sprite2 textEffect;
    /**
     * Released by name in resetBattle along with the other four number/text sprites.
     */
    public static Sprite2 battleText;

    // Per-hit effect sprites
    public static Avatar  healEffect2;
    /**
     * Other-side physical hit slot and also the generic fallback for unknown actorType values in
     * selectEffect; because selectEffect calls clearEffects first, that fallback finds it null and
     * loads beatEffect.act on each call.
     */
    public static Avatar  hitEffectB;
    /**
     * fireEffect, iceEffect, thunderEffect, darkEffect, lightEffect and poisonEffect are filled
     * only by selectEffect's other-side branch, for actorType 5, 6, 7, 3, 2 and 4 respectively.
     */
    public static Avatar  fireEffect;
    public static Avatar  iceEffect;
    public static Avatar  thunderEffect;
    public static Avatar  darkEffect;
    public static Avatar  lightEffect;
    public static Avatar  poisonEffect;
    public static Avatar  attackEffect;
    /**
     * First loaded from /addhpEffect.act by loadResources; a later own-side healing request in
     * selectEffect replaces it with heal.act or priest_lighthit_3.act.
     */
    public static Avatar  addHpEffect;
    /**
     * Loaded only by loadResources and not touched by clearEffects, so it keeps its animation
     * between selectEffect calls; resetBattle stops, releases and nulls it.
     */
    public static Avatar  waitingEffect;

    // Active unit currently highlighted in the UI
    public static Combatant activeUnit;

    // Scrolling system-message state
    //   textY slides up/down to show/hide the message overlay
    public static int baseTextY = -(AppState.lineSpacing << 1) - 13;
    /**
     * Vertical position of the message band; it starts at baseTextY, above the top edge. With
     * lineSpacing 16, for example, baseTextY is -(16 << 1) - 13 = -45, and updateMessages walks it
     * toward 0 in steps of 8.
     */
    public static int textY     =  baseTextY;
    /**
     * Each entry is an Object[2] holding a PagedText wrapped to screenWidth - 20 and the Long time
     * it was added; updateMessages removes entries older than 5000 ms and paintMessages draws the
     * newest ones.
     */
    public  static Vector messages   = new Vector();   // [PagedText, Long addedAt]
    /** Units added during the battle by readUnitUpdate. */
    public static Vector extraUnits = new Vector();

    public static short shortC = 0;
    public static short shortD = 0;
    public static short shortE = 0;
    public static short shortF = 0;

    // Alternating colour keys, 12 entries
    public static int[] colorTable = new int[]{
        0, 0x10101, 0, 0x10101, 0, 0x10101, 0, 0x10101, 0, 0x10101, 0, 0x10101
    };

    /**
     * addUnit is not involved here; handleAction appends the Action objects parsed from each round
     * packet, and initBattle replaces the vector with an empty one, dropping anything still
     * queued.
     */
    public static Vector pendingA = new Vector();
    public static Vector pendingB = new Vector();

    public static boolean autoBattle = false;
    // Encounters paused: while set, monsters on the map do not start a battle
    public static boolean busy = false;

    /**
     * Add one combatant into a battle team.
     * @param b 0->A, 1->B, 2->C, 3->D
     */
    public static void addUnit(int b, Combatant p) {
        // Each branch copies the chosen roster into an array one slot longer and puts p in the
        // last slot. For example, a teamA of length 3 becomes length 4 with p at index 3. The
        // chosen roster must be non-null; a b outside 0..3 appends nothing but still rebuilds the
        // order.
        if (b == 0) {
            Combatant[] grown = new Combatant[teamA.length + 1];
            System.arraycopy(teamA, 0, grown, 0, teamA.length);
            grown[teamA.length] = p;
            teamA = grown;
        } else if (b == 2) {
            Combatant[] grown = new Combatant[teamC.length + 1];
            System.arraycopy(teamC, 0, grown, 0, teamC.length);
            grown[teamC.length] = p;
            teamC = grown;
        } else if (b == 1) {
            Combatant[] grown = new Combatant[teamB.length + 1];
            System.arraycopy(teamB, 0, grown, 0, teamB.length);
            grown[teamB.length] = p;
            teamB = grown;
        } else if (b == 3) {
            Combatant[] grown = new Combatant[teamD.length + 1];
            System.arraycopy(teamD, 0, grown, 0, teamD.length);
            grown[teamD.length] = p;
            teamD = grown;
        }
        // The rebuild makes the new unit appear in orderA or orderB; it reads the length of all
        // four rosters, so addUnit only works while every roster is loaded.
        rebuildOrder();
    }

    /** Push a new line into the scrolling system-message overlay. */
    public static void addMessage(String text) {
        // Pairs the wrapped text with its creation time; updateMessages expires entries by the
        // Long in slot 1, and paintMessages draws the PagedText in slot 0.
        Object[] entry = new Object[2];
        // The wrap width leaves 20 pixels of the screen unused; paintMessages draws the text at x
        // = 15.
        entry[0] = new PagedText(text, GameScreen.screenWidth - 20, -1);
        entry[1] = new Long(System.currentTimeMillis());
        messages.addElement(entry);
    }

    /** Tear down the battle: release units, effects and sprites. */
    public static void resetBattle() {
        // Only a battle started through engage has a scene; its monster gets state 4 before the
        // reference is cleared.
        if (currentScene != null) {
            currentScene.setState((byte)4);
        }
        currentScene = null;
        battleId = -1;
        Game.player.maxChatLines = 4000;
        BattleUi.shown = false;
        // The A and C loops run before any disposal so that every side-A unit, including the
        // player's reused creatures, leaves world space; teamA units are not disposed here.
        if (teamA != null) {
            for (int i = 0; i < teamA.length; i++) {
                teamA[i].inWorldSpace = false;
            }
        }
        if (teamC != null) {
            for (int i = 0; i < teamC.length; i++) {
                teamC[i].inWorldSpace = false;
            }
        }
        // Side B and D units are disposed and their slots nulled; in teamC only entries that are
        // not MapLayer instances are disposed, but every slot is nulled.
        if (teamB != null) {
            for (int i = 0; i < teamB.length; i++) {
                teamB[i].dispose();
                teamB[i] = null;
            }
        }
        if (teamC != null) {
            for (int i = 0; i < teamC.length; i++) {
                if (!(teamC[i] instanceof MapLayer)) {
                    teamC[i].dispose();
                }
                teamC[i] = null;
            }
        }
        if (teamD != null) {
            for (int i = 0; i < teamD.length; i++) {
                teamD[i].dispose();
                teamD[i] = null;
            }
        }
        // From here until the next battle load, countUnits, setAllWaiting, setActive, rebuildOrder
        // and addUnit would throw on these null arrays; update, paint and the find methods check
        // for null and skip them.
        teamA = null;
        teamC = null;
        teamB = null;
        teamD = null;
        // Undoes the inWorldSpace = true set by enterBattle, then lets the player restore its own
        // saved state.
        Game.player.inWorldSpace = false;
        Game.player.restoreState();
        // Each effect slot may be null, because selectEffect clears the slots it does not fill, so
        // every one is checked before it is stopped and released by its cache key.
        if (attackEffect != null) {
            attackEffect.stop();
            ResourceCache.release(attackEffect.key);
        }
        if (iceEffect != null) {
            iceEffect.stop();
            ResourceCache.release(iceEffect.key);
        }
        if (fireEffect != null) {
            fireEffect.stop();
            ResourceCache.release(fireEffect.key);
        }
        if (thunderEffect != null) {
            thunderEffect.stop();
            ResourceCache.release(thunderEffect.key);
        }
        if (darkEffect != null) {
            darkEffect.stop();
            ResourceCache.release(darkEffect.key);
        }
        if (lightEffect != null) {
            lightEffect.stop();
            ResourceCache.release(lightEffect.key);
        }
        if (poisonEffect != null) {
            poisonEffect.stop();
            ResourceCache.release(poisonEffect.key);
        }
        if (addHpEffect != null) {
            addHpEffect.stop();
            ResourceCache.release(addHpEffect.key);
        }
        if (hitEffectB != null) {
            hitEffectB.stop();
            ResourceCache.release(hitEffectB.key);
        }
        if (healEffect2 != null) {
            healEffect2.stop();
            ResourceCache.release(healEffect2.key);
        }
        if (waitingEffect != null) {
            waitingEffect.stop();
            ResourceCache.release(waitingEffect.key);
        }
        // Sprites are released by name rather than by key; they are not stopped, since only the
        // Avatar effects are stopped above.
        if (numRed != null) {
            ResourceCache.release(numRed.name);
        }
        if (numGreen != null) {
            ResourceCache.release(numGreen.name);
        }
        if (numBlue != null) {
            ResourceCache.release(numBlue.name);
        }
        if (textEffect != null) {
            ResourceCache.release(textEffect.name);
        }
        if (battleText != null) {
            ResourceCache.release(battleText.name);
        }
        // The references are dropped only after release, since the release calls read key and name
        // through these fields.
        attackEffect  = null;
        iceEffect     = null;
        fireEffect    = null;
        thunderEffect = null;
        darkEffect    = null;
        lightEffect   = null;
        poisonEffect  = null;
        hitEffectB    = null;
        healEffect2   = null;
        addHpEffect   = null;
        waitingEffect = null;
        numRed        = null;
        numGreen      = null;
        numBlue       = null;
        textEffect    = null;
        battleText    = null;
        clearEffects();
        // Returning the overlay to its initial state means an empty message list, textY at
        // baseTextY and phase 0, so paintMessages draws nothing until a new message arrives.
        messages.removeAllElements();
        extraUnits.removeAllElements();
        textY = baseTextY;
        phase = 0;
        // Cleared here and again in enterBattle and engage, so each new battle starts with no
        // finish request pending.
        Action.finishRequested = false;
        BattleUi.hide();
    }

    /** Build an effect sprite from the own-side hit effect of this skill. */
    public static Sprite createEffectA(byte actorType, byte targetScope, byte facing, int x, int y) {
        // Uses the own-side slot (targetSide 0) with attackStyle 0 and job -1. Traced through
        // selectEffect: a healing scope loads heal.act through the default job case; actorType 1
        // falls to the default job case and loads attackEffect.act; any other actorType on the own
        // side yields null, so no sprite is made.
        Avatar effect = selectEffect(actorType, targetScope, (byte)0, 0, -1);
        if (effect != null) {
            int frameIdx = 0;
            // Frame 1 is chosen only when facing is 0 and the effect has more than one frame;
            // otherwise frame 0 is used.
            if (effect != null && facing == 0 && effect.getFrameCount() > 1) {
                frameIdx = 1;
            }
            return Sprite.create(effect, frameIdx, x, y, false);
        }
        return null;
    }

    /** Build an effect sprite from the other-side hit effect of this skill. */
    public static Sprite createEffectB(byte actorType, byte targetScope, byte attackStyle, byte facing, int x, int y, int job) {
        // Unlike createEffectA, this passes the real attackStyle and job, so the job and style
        // tables in selectEffect decide the animation, and a combination without an entry makes
        // this return null.
        Avatar effect = selectEffect(actorType, targetScope, (byte)1, attackStyle, job);
        if (effect != null) {
            // Facing 0 starts at frame 1, any other facing at frame 0.
            int frameIdx;
            if (facing == 0) {
                frameIdx = 1;
            } else {
                frameIdx = 0;
            }
            // The two checks together use frame 1 only when the animation has at least two frames.
            // For example, facing 0 on a one-frame effect gives frameIdx 1, which fails the first
            // check (1 % 2 is still 1) and is set to 0 by the second.
            if (frameIdx >= effect.getFrameCount()) {
                frameIdx %= 2;
            }
            if (frameIdx >= effect.getFrameCount()) {
                frameIdx = 0;
            }
            return Sprite.create(effect, frameIdx, x, y, false);
        }
        return null;
    }

    /** Sweep old messages and slide textY in or out. */
    public static void updateMessages() {
        // Any message forces the showing phase. With no messages, a band already at or above
        // baseTextY is snapped there and goes idle; otherwise it keeps sliding away in phase 2.
        if (messages.size() > 0) {
            phase = 1;
        } else if (textY <= baseTextY) {
            phase = 0;
            textY = baseTextY;
        } else {
            phase = 2;
        }
        switch (phase) {
        case 1:
            // Slides down 8 per call until the next step would reach 0, then clamps to 0. For
            // example, from -45 it goes -37, -29, -21, -13, -5, and then 0, since -5 + 8 = 3 is
            // not below 0.
            if (textY + 8 < 0) {
                textY += 8;
                break;
            }
            textY = 0;
            break;
        case 2:
            // Moves up 8 per call with no clamp; once textY is at or below baseTextY, the next
            // call snaps it back and sets phase 0. For example, from 0 with base -45 it goes -8 …
            // -48, then -45.
            textY -= 8;
            break;
        default:
            break;
        }
        // Expired entries are collected first and removed afterwards, so removals do not shift the
        // indices of the scan.
        Vector expired = new Vector();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[])messages.elementAt(i);
            long addedAt = ((Long)entry[1]).longValue();
            // An entry expires when it is more than 5000 ms old; entries removed here no longer
            // hold phase at 1, so the band starts hiding on the next call.
            if (System.currentTimeMillis() - addedAt > 5000L) {
                expired.addElement(entry);
            }
        }
        for (int i = 0; i < expired.size(); i++) {
            // removeElement finds each entry by equals, which for an Object[] is identity, so each
            // collected entry removes only its own slot.
            messages.removeElement(expired.elementAt(i));
        }
    }

    /** Find a unit on side B (teamB, then teamD) by id; null on miss. */
    public static Combatant findOnSideB(int id) {
        // teamB is searched before teamD, so if both hold the same id the teamB unit is returned;
        // a null roster is skipped rather than throwing.
        if (teamB != null) {
            for (int i = 0; i < teamB.length; i++) {
                if (teamB[i].id == id) {
                    return teamB[i];
                }
            }
        }
        if (teamD != null) {
            for (int i = 0; i < teamD.length; i++) {
                if (teamD[i].id == id) {
                    return teamD[i];
                }
            }
        }
        return null;
    }

    /** Find a unit on side A (teamA, then teamC) by id; null on miss. */
    public static Combatant findOnSideA(int id) {
        // Side A counterpart of findOnSideB: teamA is searched before teamC, and null rosters are
        // skipped.
        if (teamA != null) {
            for (int i = 0; i < teamA.length; i++) {
                if (teamA[i].id == id) {
                    return teamA[i];
                }
            }
        }
        if (teamC != null) {
            for (int i = 0; i < teamC.length; i++) {
                if (teamC[i].id == id) {
                    return teamC[i];
                }
            }
        }
        return null;
    }

    /** Find a unit by id on side A, side B, then among the extra units. */
    public static Combatant findUnit(int id) {
        // The first match wins, in the order side A, side B, then the units added by
        // readUnitUpdate; null means the id is unknown everywhere.
        Combatant p = findOnSideA(id);
        if (p == null) {
            p = findOnSideB(id);
        }
        if (p == null) {
            p = findExtraUnit(id);
        }
        return p;
    }

    /**
     * Linear search of the units that readUnitUpdate added; these are not in the team arrays, so
     * findUnit reaches them only after both sides miss.
     */
    public static Combatant findExtraUnit(int id) {
        for (int i = 0; i < extraUnits.size(); i++) {
            Combatant p = (Combatant)extraUnits.elementAt(i);
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** Count units of one side; owned units count only when includeOwned is set. */
    public static int countUnits(boolean sideA, boolean includeOwned) {
        // A unit with kind2 below 0 always counts; one with kind2 at 0 or above counts only when
        // includeOwned is set. For example, a side A with two teamA units of kind2 -1 and one
        // teamC creature whose kind2 is the player id gives 2 without owned units and 3 with them.
        // Both rosters of the chosen side must be non-null.
        int count = 0;
        if (sideA) {
            for (int i = 0; i < teamA.length; i++) {
                if (teamA[i].kind2 < 0) {
                    count++;
                } else if (includeOwned) {
                    count++;
                }
            }
            for (int i = 0; i < teamC.length; i++) {
                if (teamC[i].kind2 < 0) {
                    count++;
                } else if (includeOwned) {
                    count++;
                }
            }
        } else {
            for (int i = 0; i < teamB.length; i++) {
                if (teamB[i].kind2 < 0) {
                    count++;
                } else if (includeOwned) {
                    count++;
                }
            }
            for (int i = 0; i < teamD.length; i++) {
                if (teamD[i].kind2 < 0) {
                    count++;
                } else if (includeOwned) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Only drops the references to ten effect slots: nothing is stopped or released here, and
     * waitingEffect is left untouched. resetBattle stops and releases the effects before it calls
     * this.
     */
    private static void clearEffects() {
        darkEffect    = null;
        iceEffect     = null;
        fireEffect    = null;
        thunderEffect = null;
        lightEffect   = null;
        poisonEffect  = null;
        addHpEffect   = null;
        healEffect2    = null;
        attackEffect     = null;
        hitEffectB       = null;
    }

    /**
     * Load the hit effect for a skill.
     * @param targetScope 1 = healing effect
     * @param actorType   1 = physical hit, 2..7 = light, dark, poison, fire, ice, thunder
     * @param targetSide  0 -> own-side effect slot, otherwise the other slot
     */
    private static Avatar selectEffect(byte actorType, byte targetScope, byte targetSide, int attackStyle, int job) {
        // Clearing first means that, after the call, only the slot this call filled is non-null
        // among the ten cleared slots. The branches are checked in this order: targetScope 1 gives
        // a healing effect whatever actorType is; actorType 1 gives a physical hit; any other
        // actorType on the own side gives null; otherwise an element effect is chosen by
        // actorType.
        Avatar chosen = null;
        clearEffects();

        // For healing, job 5 with attackStyle 3 uses priest_lighthit_3.act and every other case
        // uses heal.act. The own side stores it in addHpEffect and the other side in healEffect2,
        // and both are loaded with the first flag false, as in loadResources.
        if (targetScope == 1) {
            // Healing effects
            if (targetSide == 0) {
                switch (job) {
                case 5:
                    if (attackStyle == 3) addHpEffect = ResourceCache.loadResource("/priest_lighthit_3.act", false, true);
                    else            addHpEffect = ResourceCache.loadResource("/heal.act", false, true);
                    break;
                default:
                    addHpEffect = ResourceCache.loadResource("/heal.act", false, true);
                }
                addHpEffect.setMirrored(true);
                chosen = addHpEffect;
            } else {
                switch (job) {
                case 5:
                    if (attackStyle == 3) healEffect2 = ResourceCache.loadResource("/priest_lighthit_3.act", false, true);
                    else            healEffect2 = ResourceCache.loadResource("/heal.act", false, true);
                    break;
                default:
                    healEffect2 = ResourceCache.loadResource("/heal.act", false, true);
                }
                healEffect2.setMirrored(true);
                chosen = healEffect2;
            }
        } else if (actorType == 1) {
            // Physical hit effects
            if (targetSide == 0) {
                // The own-side physical table works as follows. Job 0 maps styles 1, 2 and 3 to
                // guard_phyhit_1, warrior_phyhit_1 and warrior_phyhit_2. Job 2 maps them to
                // guard_phyhit_1..3, and job 7 to archer_phyhit_1..3. Jobs 1, 3, 4, 5, 6 and 8 use
                // attackEffect.act for styles 1..3, and for jobs 0..8 any style outside 1..3 gives
                // null. Any job outside 0..8, such as the -1 from createEffectA, uses
                // attackEffect.act whatever the style.
                switch (job) {
                case 0:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/guard_phyhit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/warrior_phyhit_1.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/warrior_phyhit_2.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 1:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 2:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/guard_phyhit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/guard_phyhit_2.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/guard_phyhit_3.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 3:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 4:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 5:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 6:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 7: // archer
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/archer_phyhit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/archer_phyhit_2.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/archer_phyhit_3.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                case 8:
                    if (attackStyle == 1) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    } else {
                        attackEffect = null;
                    }
                    break;

                default:
                    attackEffect = ResourceCache.loadResource("/attackEffect.act", true, true);
                    break;
                }
                // The slot is null when the style had no entry, and null is then returned to the
                // caller.
                if (attackEffect != null) {
                    attackEffect.setMirrored(true);
                }
                chosen = attackEffect;
            } else {
                // Mirrors the own-side table into hitEffectB, except that the generic file is
                // beatEffect.act instead of attackEffect.act; jobs 0, 2 and 7 use the same named
                // files as on the own side.
                switch (job) {
                case 0:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/guard_phyhit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/warrior_phyhit_1.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/warrior_phyhit_2.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 1:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 2:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/guard_phyhit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/guard_phyhit_2.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/guard_phyhit_3.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 3:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 4:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 5:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 6:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 7: // archer
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/archer_phyhit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/archer_phyhit_2.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/archer_phyhit_3.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                case 8:
                    if (attackStyle == 1) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 2) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else if (attackStyle == 3) {
                        hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    } else {
                        hitEffectB = null;
                    }
                    break;

                default:
                    hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    break;
                }
                if (hitEffectB != null) {
                    hitEffectB.setMirrored(true);
                }
                chosen = hitEffectB;
            }
        } else if (targetSide == 0) {
            // Element effects exist only for the other side, so a non-physical, non-healing
            // request with targetSide 0 returns null.
            chosen = null;
        } else {
            // Element effects
            switch (actorType) {
            // Light uses lightEffect. Job 0 accepts only style 1 (warrior_lighthit_1). Job 5 maps
            // styles 2, 3 and 4 to priest_lighthit_1, priest_lighthit_3 and lighthit. Jobs 1..4
            // and 6..8 accept only style 4 (lighthit). A job outside 0..8 loads lighthit whatever
            // the style.
            case 2: // light
                switch (job) {
                case 0:
                    if (attackStyle == 1) {
                        lightEffect = ResourceCache.loadResource("warrior_lighthit_1.act", true, true);
                    } else {
                        lightEffect = null;
                        // The early return skips the mirroring below; the slot is already null
                        // from clearEffects, so nothing is left behind.
                        return null;
                    }
                    break;

                case 1:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 2:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 3:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 4:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 5:
                    if (attackStyle == 2) {
                        lightEffect = ResourceCache.loadResource("/priest_lighthit_1.act", true, true);
                    } else if (attackStyle == 3) {
                        lightEffect = ResourceCache.loadResource("/priest_lighthit_3.act", true, true);
                    } else if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 6:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 7:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                case 8:
                    if (attackStyle == 4) {
                        lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                    } else {
                        lightEffect = null;
                        return null;
                    }
                    break;

                default:
                    lightEffect = ResourceCache.loadResource("/lighthit.act", true, true);
                }
                if (lightEffect != null) {
                    lightEffect.setMirrored(true);
                }
                chosen = lightEffect;
                break;

            // Dark is the same for every job, including the default case: style 4 loads darkhit1,
            // style 5 darkhit2, and any other style returns null.
            case 3: // dark
                switch (job) {
                case 0:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 1:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 2:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 3:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 4:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 5:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 6:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 7:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 8:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                default:
                    if (attackStyle == 4) {
                        darkEffect = ResourceCache.loadResource("/darkhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        darkEffect = ResourceCache.loadResource("/darkhit2.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;
                }
                if (darkEffect != null) {
                    darkEffect.setMirrored(true);
                }
                chosen = darkEffect;
                break;

            // Poison loads the same poisonhit.act for styles 4, 5 and 6 with any job, and returns
            // null for any other style.
            case 4: // poison
                switch (job) {
                case 0:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 1:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 2:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 3:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 4:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 5:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 6:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 7:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 8:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                default:
                    if (attackStyle == 4) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 5) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else if (attackStyle == 6) {
                        poisonEffect = ResourceCache.loadResource("/poisonhit.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;
                }
                if (poisonEffect != null) {
                    poisonEffect.setMirrored(true);
                }
                chosen = poisonEffect;
                break;

            // Fire maps styles 4, 5 and 6 to firehit1..3 for every job; job 3 additionally maps
            // styles 1, 2 and 3 to magician_firehit_1..3. Any other style returns null.
            case 5: // fire
                switch (job) {
                case 0:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 1:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 2:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 3:
                    if (attackStyle == 1) {
                        fireEffect = ResourceCache.loadResource("/magician_firehit_1.act", true, true);
                    } else if (attackStyle == 2) {
                        fireEffect = ResourceCache.loadResource("/magician_firehit_2.act", true, true);
                    } else if (attackStyle == 3) {
                        fireEffect = ResourceCache.loadResource("/magician_firehit_3.act", true, true);
                    } else if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 4:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 5:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 6:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 7:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 8:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                default:
                    if (attackStyle == 4) {
                        fireEffect = ResourceCache.loadResource("/firehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        fireEffect = ResourceCache.loadResource("/firehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        fireEffect = ResourceCache.loadResource("/firehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;
                }
                if (fireEffect != null) {
                    fireEffect.setMirrored(true);
                }
                chosen = fireEffect;
                break;

            // Ice maps styles 4, 5 and 6 to icehit1..3 for every job, including the default case;
            // any other style returns null.
            case 6: // ice
                switch (job) {
                case 0:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 1:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 2:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 3:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 4:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 5:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 6:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 7:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 8:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                default:
                    if (attackStyle == 4) {
                        iceEffect = ResourceCache.loadResource("/icehit1.act", true, true);
                    } else if (attackStyle == 5) {
                        iceEffect = ResourceCache.loadResource("/icehit2.act", true, true);
                    } else if (attackStyle == 6) {
                        iceEffect = ResourceCache.loadResource("/icehit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;
                }
                if (iceEffect != null) {
                    iceEffect.setMirrored(true);
                }
                chosen = iceEffect;
                break;

            // Thunder maps styles 4, 5 and 6 to thunderhit1..3 for every job; job 3 also accepts
            // style 1 as magician_thunderhit_1. Any other style returns null.
            case 7: // thunder
                switch (job) {
                case 0:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 1:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 2:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 3:
                    if (attackStyle == 1) {
                        thunderEffect = ResourceCache.loadResource("/magician_thunderhit_1.act", true, true);
                    } else if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 4:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 5:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 6:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 7:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                case 8:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;

                default:
                    if (attackStyle == 4) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit1.act", true, true);
                    } else if (attackStyle == 5) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit2.act", true, true);
                    } else if (attackStyle == 6) {
                        thunderEffect = ResourceCache.loadResource("/thunderhit3.act", true, true);
                    } else {
                        chosen = null;
                        return null;
                    }
                    break;
                }
                if (thunderEffect != null) {
                    thunderEffect.setMirrored(true);
                }
                chosen = thunderEffect;
                break;

            // Reached for actorType values other than 1 through 7 on the other side; since
            // clearEffects just ran, the null check passes and beatEffect.act is loaded.
            default: // generic hit fallback
                if (hitEffectB == null) {
                    hitEffectB = ResourceCache.loadResource("/beatEffect.act", true, true);
                    if (hitEffectB != null) {
                        hitEffectB.setMirrored(true);
                    }
                }
                chosen = hitEffectB;
                break;
            }
        }

        // The returned Avatar also stays in its field until the next selectEffect, clearEffects or
        // resetBattle, which is how resetBattle finds it to stop and release.
        return chosen;
    }

    /**
     * Any map attack that was waiting on a monster is cancelled first. The battle data is parsed
     * before the battle script is loaded, so the script starts with the rosters and turn order in
     * place. Encounters are allowed again only after both steps.
     */
    public static void readBattle(Packet pkt) {
        Monster.pendingTarget = null;
        Monster.attackPending = false;
        UiManager.setLoadingText("battle");
        readBattleData(pkt);
        UiManager.loadScript("battle");
        busy = false;
    }

    /** Build B-side (opposing) team. */
    public static void setTeamB(int count, int[] ids, String[] names, int[] x, int[] y, int[] atk, int[] def, byte[] relation, int[] speed, byte[] lvl, byte[] rawA, byte[] slotValue, byte[] rawT, byte[] scale, byte[] variant, byte[] rawX, byte[] rawY, byte[] rawZ, byte[] rawA2, byte[] rawB, byte[] pkValue, byte[] type, byte[] rank) {
        // The array is new, so the null check passes for each slot and every entry becomes a fresh
        // Person.
        teamB = new Combatant[count];
        for (int i = 0; i < count; i++) {
            if (teamB[i] == null) {
                teamB[i] = new Person();
            }
            // The attribute keys follow the parameter names: 44 x, 45 y, 42 atk, 43 def, 57
            // relation, 49 pkValue, 50 type and 51 lvl. readUnitUpdate writes the same keys.
            teamB[i].id = ids[i];
            teamB[i].setAttribute((byte)44, x[i]);
            teamB[i].setAttribute((byte)45, y[i]);
            teamB[i].setAttribute((byte)42, atk[i]);
            teamB[i].setAttribute((byte)43, def[i]);
            teamB[i].setAttribute((byte)57, relation[i]);
            teamB[i].setAttribute((byte)49, pkValue[i]);
            teamB[i].setAttribute((byte)50, type[i]);
            teamB[i].name = names[i];
            teamB[i].visible = true;
            teamB[i].inWorldSpace = true;
            teamB[i].barVisible = false;
            // The (short) cast keeps only the low 16 bits, so a speed of 40000 becomes -25536.
            teamB[i].setSpeed((short)speed[i]);
            teamB[i].setAttribute((byte)51, lvl[i]);
            // Mode 1 marks side B; setTeamA, and setTeamC for creatures, use mode 0.
            teamB[i].setMode((byte)1);
            teamB[i].moveFlag = rank[i];
            ((Person)teamB[i]).setRawA(rawA[i]);
            ((Person)teamB[i]).setSlotValue(slotValue[i]);
            ((Person)teamB[i]).setRawT(rawT[i]);
            ((Person)teamB[i]).setScale(scale[i]);
            ((Person)teamB[i]).setVariant(variant[i]);
            ((Person)teamB[i]).updateStateIndex();
            ((Person)teamB[i]).setRawX(rawX[i]);
            ((Person)teamB[i]).setRawY(rawY[i]);
            ((Person)teamB[i]).setRawZ(rawZ[i]);
            ((Person)teamB[i]).setRawA2(rawA2[i]);
            ((Person)teamB[i]).setRawB(rawB[i]);
            ((Person)teamB[i]).createSprite();
            // updateStateIndex runs after the first five appearance bytes and before rawX..rawB,
            // and createSprite runs after all of them, since the animation is then set on that
            // sprite: facing 0 picks animation 12, any other facing 13.
            if (((Person)teamB[i]).getFacing() == 0) {
                ((Person)teamB[i]).sprite.setAnimation(12);
            } else {
                ((Person)teamB[i]).sprite.setAnimation(13);
            }
        }
    }

    /** Build D-side (creatures of side B). */
    public static void setTeamD(int count, int[] ids, String[] names, int[] x, int[] y, int[] atk, int[] def, byte[] relation, int[] speed, byte[] lvl, boolean[] flags, int[] ownerId, byte[] rank) {
        // Creatures keep their level in the level field rather than in attribute 51, and get no
        // appearance bytes or createSprite call; the animation below is set on the sprite the
        // Creature already holds.
        teamD = new Combatant[count];
        for (int i = 0; i < count; i++) {
            if (teamD[i] == null) {
                teamD[i] = new Creature();
            }
            teamD[i].id = ids[i];
            teamD[i].setAttribute((byte)44, x[i]);
            teamD[i].setAttribute((byte)45, y[i]);
            teamD[i].setAttribute((byte)42, atk[i]);
            teamD[i].setAttribute((byte)43, def[i]);
            teamD[i].setAttribute((byte)57, relation[i]);
            teamD[i].name = names[i];
            teamD[i].visible = true;
            teamD[i].inWorldSpace = true;
            teamD[i].barVisible = false;
            teamD[i].setSpeed((short)speed[i]);
            teamD[i].level = lvl[i];
            teamD[i].setMode((byte)1);
            // kind2 ties the creature to its owner's id; -1 marks an ownerless creature, which
            // rebuildOrder lists after the people and which hasOwner reports as unowned.
            teamD[i].kind2 = ownerId[i];
            teamD[i].moveFlag = rank[i];
            // Facing 0 picks creature animation 2, any other facing 3.
            if (((Creature)teamD[i]).getFacing() == 0) {
                ((Creature)teamD[i]).sprite.setAnimation(2);
            } else {
                ((Creature)teamD[i]).sprite.setAnimation(3);
            }
        }
    }

    /** Build A-side (player's team). */
    public static void setTeamA(int count, int[] ids, String[] names, int[] x, int[] y, int[] atk, int[] def, byte[] relation, int[] speed, byte[] lvl, byte[] rawA, byte[] slotValue, byte[] rawT, byte[] scale, byte[] variant, byte[] rawX, byte[] rawY, byte[] rawZ, byte[] rawA2, byte[] rawB, byte[] pkValue, byte[] type, byte[] rank) {
        // Same construction as setTeamB for the player's side, differing only in mode 0.
        teamA = new Combatant[count];
        for (int i = 0; i < count; i++) {
            if (teamA[i] == null) {
                teamA[i] = new Person();
            }
            teamA[i].id = ids[i];
            teamA[i].setAttribute((byte)44, x[i]);
            teamA[i].setAttribute((byte)45, y[i]);
            teamA[i].setAttribute((byte)42, atk[i]);
            teamA[i].setAttribute((byte)43, def[i]);
            teamA[i].setAttribute((byte)57, relation[i]);
            teamA[i].setAttribute((byte)49, pkValue[i]);
            teamA[i].setAttribute((byte)50, type[i]);
            teamA[i].name = names[i];
            teamA[i].visible = true;
            teamA[i].inWorldSpace = true;
            teamA[i].barVisible = false;
            teamA[i].setSpeed((short)speed[i]);
            teamA[i].setAttribute((byte)51, lvl[i]);
            teamA[i].setMode((byte)0);
            teamA[i].moveFlag = rank[i];
            ((Person)teamA[i]).setRawA(rawA[i]);
            ((Person)teamA[i]).setSlotValue(slotValue[i]);
            ((Person)teamA[i]).setRawT(rawT[i]);
            ((Person)teamA[i]).setScale(scale[i]);
            ((Person)teamA[i]).setVariant(variant[i]);
            ((Person)teamA[i]).updateStateIndex();
            ((Person)teamA[i]).setRawX(rawX[i]);
            ((Person)teamA[i]).setRawY(rawY[i]);
            ((Person)teamA[i]).setRawZ(rawZ[i]);
            ((Person)teamA[i]).setRawA2(rawA2[i]);
            ((Person)teamA[i]).setRawB(rawB[i]);
            ((Person)teamA[i]).createSprite();
            // Same facing rule as side B: animation 12 for facing 0, otherwise 13.
            if (((Person)teamA[i]).getFacing() == 0) {
                ((Person)teamA[i]).sprite.setAnimation(12);
            } else {
                ((Person)teamA[i]).sprite.setAnimation(13);
            }
        }
    }

    /** Build C-side (creatures of side A); the player's own creatures are reused. */
    public static void setTeamC(int count, int[] ids, String[] names, int[] ownerId, int[] x, int[] y, int[] atk, int[] def, byte[] relation, int[] speed, byte[] lvl, byte[] rank) {
        teamC = new Combatant[count];
        for (int i = 0; i < count; i++) {
            // A creature owned by the player is reused from the player's own list, so its existing
            // object is overwritten with the battle values below; if findNpc returns null, or the
            // owner is someone else, a new Creature is made.
            if (ownerId[i] == Game.player.id) {
                teamC[i] = Game.player.findNpc(ids[i]);
            }
            if (teamC[i] == null) {
                teamC[i] = new Creature();
            }
            teamC[i].id = ids[i];
            teamC[i].setAttribute((byte)44, x[i]);
            teamC[i].setAttribute((byte)45, y[i]);
            teamC[i].setAttribute((byte)42, atk[i]);
            teamC[i].setAttribute((byte)43, def[i]);
            teamC[i].setAttribute((byte)57, relation[i]);
            teamC[i].name = names[i];
            teamC[i].visible = true;
            teamC[i].inWorldSpace = true;
            teamC[i].barVisible = false;
            // The owner id feeds rebuildOrder, countUnits and the ownership checks; the player's
            // creatures carry Game.player.id here.
            teamC[i].kind2 = ownerId[i];
            teamC[i].setSpeed((short)speed[i]);
            teamC[i].level = lvl[i];
            teamC[i].setMode((byte)0);
            teamC[i].moveFlag = rank[i];
            if (((Creature)teamC[i]).getFacing() == 0) {
                ((Creature)teamC[i]).sprite.setAnimation(2);
            } else {
                ((Creature)teamC[i]).sprite.setAnimation(3);
            }
        }
    }

    /**
     * Called from readBattleData before any roster is built, so the battle UI shows and the shared
     * sprites load first. It marks the player as in world space, which resetBattle undoes.
     */
    public static void enterBattle(int monsterId) {
        Monster.pendingTarget = null;
        battleId       = monsterId;
        Action.finishRequested = false;
        UiManager.setLoadingText("battle");
        BattleUi.show();
        loadResources();
        busy = false;
        Game.player.inWorldSpace = true;
    }

    /** Creature owned by the player. */
    public static boolean isOwnCreature(int id) {
        // Searches all rosters and the extra units; the unit must be a Creature whose kind2 equals
        // the player's id, so a Person or an unknown id gives false.
        Combatant p = findUnit(id);
        return p != null && p instanceof Creature && p.kind2 == Game.player.id;
    }

    /** Creature that has an owner. */
    public static boolean hasOwner(int id) {
        // True for a Creature with any kind2 other than -1, including one owned by another
        // creature.
        Combatant p = findUnit(id);
        return p != null && p instanceof Creature && p.kind2 != -1;
    }

    /** Creature owned by the given unit. */
    public static boolean isCreatureOf(int id, int ownerId) {
        // Like isOwnCreature, but matches against the given owner id instead of the player's.
        Combatant p = findUnit(id);
        return p != null && p instanceof Creature && p.kind2 == ownerId;
    }

    /** Load the number/text sprites and the common effects. */
    public static void loadResources() {
        // Each loaded object is used immediately (setMirrored, frameSet.buildCache), so a resource
        // that fails to load throws here rather than returning quietly.
        numRed = ResourceCache.loadSprite("BattleNumRed.idg");
        numGreen = ResourceCache.loadSprite("BattleNumGreen.idg");
        numBlue = ResourceCache.loadSprite("BattleNumBlue.idg");
        battleText = ResourceCache.loadSprite("battleText.idg");
        textEffect = ResourceCache.loadSprite("BattleTextEffect.idg");
        addHpEffect = ResourceCache.loadResource("/addhpEffect.act", false, true);
        waitingEffect = ResourceCache.loadResource("/waiting.act", false, true);
        attackEffect = ResourceCache.loadResource("/attackEffect.act", false, true);
        attackEffect.setMirrored(true);
        addHpEffect.setMirrored(true);
        waitingEffect.setMirrored(true);
        numRed.frameSet.buildCache(true);
        numGreen.frameSet.buildCache(true);
        numBlue.frameSet.buildCache(true);
        battleText.frameSet.buildCache(true);
        textEffect.frameSet.buildCache(true);
    }

    public static void paintMessages(Graphics g) {
        // The band is also drawn while hiding (phase 2), so it visibly slides up before
        // disappearing.
        if (phase != 0) {
            // Translucent band that slides down behind the messages
            UiHelper.fillAlphaRect(g, -1879048192, 0, textY, GameScreen.screenWidth, AppState.lineSpacing << 1, false);

            // Messages are drawn newest first. shown sums getHeight() of the texts drawn and the
            // loop stops once it reaches 2, while slot places each text one lineSpacing lower than
            // the previous one, starting at textY.
            int shown = 0;
            int slot  = 0;
            for (int i = messages.size() - 1; i >= 0 && shown < 2; --i) {
                PagedText txt = (PagedText)((Object[])messages.elementAt(i))[0];
                shown += txt.getHeight();
                txt.draw(g, 15, textY + slot * AppState.lineSpacing, 16367441, 7480080);
                ++slot;
            }
        }
    }

    /**
     * Packet 24/42: the actions of a round, b count, then each action's bytes (Action.parse); they
     * are queued in pendingA, where the battle script takes them to play.
     */
    public static void handleAction(Packet p) {
        // The count is a signed byte, so a count byte above 127 reads as negative and queues
        // nothing; actions that Action.parse returns as null are skipped.
        byte count = p.readByte();
        for (int i = 0; i < count; i++) {
            Action action = Action.parse(p.readBytes());
            if (action != null) {
                pendingA.addElement(action);
            }
        }
    }

    /** Each frame: the message band, and the animations of the units on the battle stage. */
    public static void update() {
        // Null rosters fail the loop condition rather than throwing, so update is harmless before
        // a battle is loaded or after resetBattle.
        updateMessages();
        Combatant[][] teams = {teamB, teamD, teamA, teamC};
        for (int t = 0; t < teams.length; t++) {
            for (int i = 0; teams[t] != null && i < teams[t].length; i++) {
                teams[t][i].updateFrame();
            }
        }
    }

    /** The units on the battle stage with their bars and labels, then the message band. */
    public static void paint(Graphics g) {
        // Rosters are drawn in the order B, D, A, C, so later ones overlap earlier ones. The
        // message band is drawn last so it sits on top of every unit.
        Combatant[][] teams = {teamB, teamD, teamA, teamC};
        for (int t = 0; t < teams.length; t++) {
            for (int i = 0; teams[t] != null && i < teams[t].length; i++) {
                teams[t][i].paint(g);
            }
        }
        paintMessages(g);
    }

    public static void readBattleData(Packet p) {
        // Header order on the wire: sceneType byte, battleId int, battleSpeed short, stage byte,
        // stageTime short.
        sceneType   = p.readByte();
        battleId    = p.readInt();
        battleSpeed = p.readShort();
        stage       = p.readByte();
        stageTime   = p.readShort();
        // Called before the rosters are read, so the UI and shared sprites exist by the time units
        // are created.
        enterBattle(battleId);

        // B (opposing side)
        byte bCount      = p.readByte();
        // The wire order is ids, names, x, atk, y, def, relation, speed, lvl, pk, type; the call
        // below reorders them into setTeamB's x, y, atk, def parameters.
        int[]    bIds     = p.readIntArray();
        String[] bNames   = p.readStringArray();
        int[]    bX       = p.readIntArray();
        int[]    bAtk     = p.readIntArray();
        int[]    bY       = p.readIntArray();
        int[]    bDef     = p.readIntArray();
        byte[]   bRel     = p.readBytes();
        int[]    bSpd     = p.readIntArray();
        byte[]   bLvl     = p.readBytes();
        byte[]   bPk      = p.readBytes();
        byte[]   bType    = p.readBytes();
        // Java evaluates arguments left to right, so the ten inline reads fill rawA, slotValue,
        // rawT, scale, variant, rawX, rawY, rawZ, rawA2 and rawB in that order. The rank array is
        // read last, after them.
        setTeamB(bCount, bIds, bNames, bX, bY, bAtk, bDef, bRel, bSpd, bLvl,
                 p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(),
                 p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(),
                 bPk, bType, p.readBytes());

        // D (creatures of side B)
        byte dCount      = p.readByte();
        // Side D's wire order is count, ids, names, a boolean array, x, atk, y, def, relation,
        // speed, lvl, owner ids, rank.
        teamDIds         = p.readIntArray();
        String[] dNames  = p.readStringArray();
        boolean[] dFlags = p.readBooleanArray();
        int[] dX         = p.readIntArray();
        int[] dAtk       = p.readIntArray();
        int[] dY         = p.readIntArray();
        int[] dDef       = p.readIntArray();
        byte[] dRel      = p.readBytes();
        int[] dSpd       = p.readIntArray();
        byte[] dLvl      = p.readBytes();
        int[] dOwner     = p.readIntArray();
        byte[] dRank     = p.readBytes();
        setTeamD(dCount, teamDIds, dNames, dX, dY, dAtk, dDef, dRel, dSpd,
                 dLvl, dFlags, dOwner, dRank);

        // A (player's side)
        byte aCount      = p.readByte();
        int[] aIds       = p.readIntArray();
        String[] aNames  = p.readStringArray();
        int[] aX         = p.readIntArray();
        int[] aAtk       = p.readIntArray();
        int[] aY         = p.readIntArray();
        int[] aDef       = p.readIntArray();
        byte[] aRel      = p.readBytes();
        int[] aSpd       = p.readIntArray();
        byte[] aLvl      = p.readBytes();
        byte[] aPk       = p.readBytes();
        byte[] aType     = p.readBytes();
        setTeamA(aCount, aIds, aNames, aX, aY, aAtk, aDef, aRel, aSpd, aLvl,
                 p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(),
                 p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(), p.readBytes(),
                 aPk, aType, p.readBytes());

        // C (creatures of side A)
        byte cCount      = p.readByte();
        // Side C's wire order is count, ids, names, owner ids, x, atk, y, def, relation, speed,
        // lvl, rank; the owner ids are needed before building so the player's creatures can be
        // reused.
        teamAIds         = p.readIntArray();
        String[] cNames  = p.readStringArray();
        int[] cOwner     = p.readIntArray();
        int[] cX         = p.readIntArray();
        int[] cAtk       = p.readIntArray();
        int[] cY         = p.readIntArray();
        int[] cDef       = p.readIntArray();
        byte[] cRel      = p.readBytes();
        int[] cSpd       = p.readIntArray();
        byte[] cLvl      = p.readBytes();
        byte[] cRank     = p.readBytes();
        setTeamC(cCount, teamAIds, cNames, cOwner, cX, cY, cAtk, cDef, cRel, cSpd, cLvl, cRank);

        // Reset all waiting icons and build order
        setAllWaiting(false);
        // setAllWaiting(false) gives icon 0 to each unit that can act and -1 to the rest.
        // rebuildOrder needs all four rosters, so it can only run once side C is built; it also
        // empties teamAIds and teamDIds.
        rebuildOrder();

        // One more byte follows the rosters and is stored under "MedicalCureWait" through
        // Game.putInt.
        Game.putInt("MedicalCureWait", p.readByte());
    }

    /**
     * Read one unit joining the battle. Tier 0/1 = person, 2/3 = creature;
     * tiers 1 and 3 take mode 1, the others mode 0.
     */
    public static void readUnitUpdate(Packet p) {
        // Tiers 0 and 1 read a person record and tiers 2 and 3 a creature record; any other tier
        // reads nothing further from the packet.
        byte tier = p.readByte();
        if (tier == 1 || tier == 0) {
            Person fresh = new Person();
            fresh.id = p.readInt();
            fresh.name = p.readString();
            // Same interleaved wire order as the battle packet: x, atk, y, def.
            fresh.setAttribute((byte)44, p.readInt());
            fresh.setAttribute((byte)42, p.readInt());
            fresh.setAttribute((byte)45, p.readInt());
            fresh.setAttribute((byte)43, p.readInt());
            fresh.setAttribute((byte)57, p.readByte());
            fresh.setSpeed((short)p.readInt());
            fresh.setAttribute((byte)51, p.readByte());
            fresh.setAttribute((byte)49, p.readByte());
            fresh.setAttribute((byte)50, p.readByte());
            fresh.setRawA(p.readByte());
            fresh.setSlotValue(p.readByte());
            fresh.setRawT(p.readByte());
            fresh.setScale(p.readByte());
            fresh.setVariant(p.readByte());
            fresh.setRawX(p.readByte());
            fresh.setRawY(p.readByte());
            fresh.setRawZ(p.readByte());
            fresh.setRawA2(p.readByte());
            fresh.setRawB(p.readByte());
            // Here updateStateIndex runs after all ten appearance bytes, whereas setTeamA and
            // setTeamB call it before rawX..rawB; createSprite then builds the sprite from them.
            fresh.updateStateIndex();
            fresh.createSprite();
            fresh.visible = true;
            fresh.inWorldSpace = true;
            fresh.barVisible = false;
            fresh.tier = tier;
            if (tier == 1) {
                fresh.setMode((byte)1);
            } else {
                fresh.setMode((byte)0);
            }
            // A boolean, a byte and an int are read and discarded so that the read position
            // reaches the moveFlag byte.
            p.readBoolean();
            p.readByte();
            p.readInt();
            fresh.moveFlag = p.readByte();
            // The unit goes only into extraUnits, not into a team array, so findUnit can find it
            // but update, paint, countUnits and rebuildOrder do not include it.
            extraUnits.addElement(fresh);
        } else if (tier == 3 || tier == 2) {
            Creature c = new Creature();
            c.id = p.readInt();
            c.name = p.readString();
            c.setAttribute((byte)44, p.readInt());
            c.setAttribute((byte)42, p.readInt());
            c.setAttribute((byte)45, p.readInt());
            c.setAttribute((byte)43, p.readInt());
            c.setAttribute((byte)57, p.readByte());
            c.setSpeed((short) p.readInt());
            // Thirteen bytes and a boolean are skipped to reach level, owner id and rank.
            p.readByte(); p.readByte(); p.readByte(); p.readByte();
            p.readByte(); p.readByte(); p.readByte(); p.readByte();
            p.readByte(); p.readByte(); p.readByte(); p.readByte();
            p.readByte(); p.readBoolean();
            c.level = p.readByte();
            c.kind2 = p.readInt();
            c.moveFlag = p.readByte();
            c.visible = true;
            c.inWorldSpace = true;
            // Creatures added this way show their bar, while every unit built by the setTeam
            // methods starts with barVisible false.
            c.barVisible = true;
            c.tier = tier;
            if (tier == 3) {
                c.setMode((byte)1);
            } else {
                c.setMode((byte)0);
            }
            extraUnits.addElement(c);
        }
    }

    /**
     * Replacing pendingA drops any actions queued from an earlier round; unlike enterBattle, no UI
     * or resources are touched.
     */
    public static void initBattle(int intParam1, short shortParam1) {
        battleId = intParam1;
        battleSpeed = shortParam1;
        pendingA = new Vector();
    }

    /** Rebuild the turn order of both sides: each owner followed by its creatures. */
    private static void rebuildOrder() {
        // Each array is sized to the side's total. For example, teamB [P1] with teamD [c1 owner
        // P1, c2 owner -1, c3 owner c2] gives orderB P1, c1, c2, c3. A creature whose kind2
        // matches no unit on its side and is not -1 is not listed, and its slot stays 0 at the
        // end.
        int qty = 0;
        int[] sideB = new int[teamB.length + teamD.length];
        for (int i = 0; i < teamB.length; i++) {
            sideB[qty++] = teamB[i].id;
            for (int j = 0; j < teamD.length; j++) {
                if (teamD[j].kind2 == teamB[i].id) {
                    sideB[qty++] = teamD[j].id;
                }
            }
        }
        for (int i = 0; i < teamD.length; i++) {
            if (teamD[i].kind2 == -1) {
                sideB[qty++] = teamD[i].id;
                for (int j = 0; j < teamD.length; j++) {
                    if (teamD[j].kind2 == teamD[i].id) {
                        sideB[qty++] = teamD[j].id;
                    }
                }
            }
        }
        orderB = sideB;
        qty = 0;
        // Same layout for side A: each teamA unit, its teamC creatures, then ownerless teamC
        // creatures each followed by the creatures they own.
        int[] sideA = new int[teamA.length + teamC.length];
        for (int i = 0; i < teamA.length; i++) {
            sideA[qty++] = teamA[i].id;
            for (int j = 0; j < teamC.length; j++) {
                if (teamC[j].kind2 == teamA[i].id) {
                    sideA[qty++] = teamC[j].id;
                }
            }
        }
        for (int i = 0; i < teamC.length; i++) {
            if (teamC[i].kind2 == -1) {
                sideA[qty++] = teamC[i].id;
                for (int j = 0; j < teamC.length; j++) {
                    if (teamC[j].kind2 == teamC[i].id) {
                        sideA[qty++] = teamC[j].id;
                    }
                }
            }
        }
        orderA = sideA;
        // The packet id arrays are no longer needed once the order exists; every rebuild,
        // including those from addUnit, leaves them empty.
        teamAIds = new int[0];
        teamDIds = new int[0];
        orderVersion++;
    }

    /** Set the waiting icon of every unit; units that cannot act get none. */
    public static void setAllWaiting(boolean flag) {
        // A unit that cannot act always gets icon -1. Otherwise flag true also gives -1 and flag
        // false gives 0. For example, setAllWaiting(true) clears every icon, while false shows
        // icon 0 only on units that can act.
        for (int i = 0; i < teamA.length; i++) {
            if (!teamA[i].canAct()) {
                teamA[i].setWaitingIcon((byte)-1);
            } else if (flag) {
                teamA[i].setWaitingIcon((byte)-1);
            } else {
                teamA[i].setWaitingIcon((byte)0);
            }
        }
        for (int i = 0; i < teamB.length; i++) {
            if (!teamB[i].canAct()) {
                teamB[i].setWaitingIcon((byte)-1);
            } else if (flag) {
                teamB[i].setWaitingIcon((byte)-1);
            } else {
                teamB[i].setWaitingIcon((byte)0);
            }
        }
        for (int i = 0; i < teamC.length; i++) {
            if (!teamC[i].canAct()) {
                teamC[i].setWaitingIcon((byte)-1);
            } else if (flag) {
                teamC[i].setWaitingIcon((byte)-1);
            } else {
                teamC[i].setWaitingIcon((byte)0);
            }
        }
        for (int i = 0; i < teamD.length; i++) {
            if (!teamD[i].canAct()) {
                teamD[i].setWaitingIcon((byte)-1);
            } else if (flag) {
                teamD[i].setWaitingIcon((byte)-1);
            } else {
                teamD[i].setWaitingIcon((byte)0);
            }
        }
    }

    /** Mark only this unit as highlighted, clear everyone else. */
    public static void setActive(Combatant actor) {
        // Each unit's highlight is set by identity with actor, and activeUnit changes only on a
        // match. Passing null, or a unit in no roster such as an extra unit, clears every
        // highlight but leaves activeUnit at its previous value.
        for (int i = 0; i < teamA.length; i++) {
            teamA[i].highlighted = actor == teamA[i];
            if (teamA[i].highlighted) activeUnit = teamA[i];
        }
        for (int i = 0; i < teamC.length; i++) {
            teamC[i].highlighted = actor == teamC[i];
            if (teamC[i].highlighted) activeUnit = teamC[i];
        }
        for (int i = 0; i < teamB.length; i++) {
            teamB[i].highlighted = actor == teamB[i];
            if (teamB[i].highlighted) activeUnit = teamB[i];
        }
        for (int i = 0; i < teamD.length; i++) {
            teamD[i].highlighted = actor == teamD[i];
            if (teamD[i].highlighted) activeUnit = teamD[i];
        }
    }

    /** Battle started from a monster on the map. */
    public static void engage(Monster monster) {
        // battleId 0 marks a battle started from the map that has no server id yet; readBattleData
        // later overwrites it. Timers are reset and all UI hidden before the battle script loads;
        // busy is not changed here.
        currentScene = monster;
        battleId   = 0;
        Action.finishRequested = false;
        AppState.resetTimers();
        UiManager.hideAll();
        UiManager.loadScript("battle");
    }
}
