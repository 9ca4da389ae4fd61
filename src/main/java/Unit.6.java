/**
 * Holds each actor's position, fixed-point velocity, hitbox and state number, along with static
 * state that every unit shares. Each tick, one of updateAi, updateAlternate, updateSpecial,
 * followLeader or chooseAttack runs for a unit, and only when frameMark is -1 or equals the shared
 * frameNumber. The AI updates call moveAndCollide first: a listed kind whose hitbox has dropped
 * far enough below mapMaxY leaves play, and a unit over a tile whose value equals its lane is
 * snapped to that lane's Y. Most state branches wait for ready before switching animation. A unit
 * that leaves play may revive others through releaseTargets, and when no visible actors remain,
 * mapMaxX is set to mapLimitX before activateLeft is called.
 */
public class Unit
{
  /**
   * Number of live entries in actors; releaseTargets scans only the indices below this count.
   */
  public static int actorCount = 0;
  public static Unit[] actors;
  public static Unit player = null;
  public static Unit auxSprite = null;
  public static Unit barrelSprite = null;
  public static Unit allyPlayer = null;
  public static Unit enemyPlayer = null;
  public static Unit archerActor = null;
  public static Unit mageActor = null;
  public static Unit partner = null;
  public static Unit bridgeSprite = null;
  public static Unit lockedTarget = null;
  public static Unit companion = null;
  public boolean active = true;
  public int kind = 0;
  /**
   * Behaviour state number; every update method switches on it to choose what this tick does.
   */
  public int state = 0;
  public int posX = 0; //Absolute X position
  public int posY = 0; //Absolute Y position
  public short[] frameOffsets = null;
  public int velX = 0; //Horizontal speed (fixed-point)
  public int velY = 0; //Vertical speed (fixed-point)
  /**
   * Most state branches act only while this is true, so a unit stays in its current state until it
   * is set.
   */
  public boolean ready = false;
  public boolean facingLeft = false;
  /**
   * Cleared to take the unit out of play; releaseTargets revives only actors whose flag is false.
   */
  public boolean active3 = false;
  public int hitLeft = 0; //Hitbox left offset
  public int hitTop = 0; //Hitbox top offset
  public int hitRight = 0; //Hitbox right offset
  public int hitBottom = 0; //Hitbox bottom offset

  /*Remove the unit once it drops below the map, and land it
   *on a lane tile that matches its lane
   */
  public void moveAndCollide(boolean flag)
  {
    // While animated is true, every call marks the unit stunned, and within this method only
    // landing on its own lane tile clears it again.
    if (animated == true)
    {
      stunned = true;
    }
    // Only these kinds can drop out of the map. The test uses the hitbox top, so the whole hitbox
    // must be more than 221 pixels below mapMaxY.
    switch (kind)
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        if (posY + hitTop > GameScreen.mapMaxY + 220 + 1)
        {
          //Remove when below the map
          active3 = false;
          // hitsTaken is static, so every unit removed this way adds its bonus to one shared
          // total.
          hitsTaken += bonus;
          healPlayer(kind, posX, posY, lane, evasion);
          // If this was the last visible actor, the right map limit is opened before activateLeft
          // runs. The return then skips the landing test for the removed unit.
          if (countVisibleActors(true) == 0)
          {
            GameScreen.mapMaxX = GameScreen.mapLimitX;
            activateLeft();
          }
          return;
        }
    }
    // Integer division gives the tile column; for example, with tileW 16, posX 40 falls in column
    // 2.
    int tileX = posX / GameScreen.tileW;
    int tileY = 0;
    switch (kind)
    {
    // Kind 17 in states 7 or 13 tests the tile under its feet (posY + hitBottom) and lands with
    // its feet on the lane line; every other case uses posY itself.
    case 17:
      if (state == 7 || state == 13)
      {
        tileY = (posY + hitBottom) / GameScreen.tileH;
      }
      else
      {
        tileY = posY / GameScreen.tileH;
      }
      break;
    default:
      tileY = posY / GameScreen.tileH;
    }
    // Coordinates outside the grid skip landing, so such a unit keeps its velY until the removal
    // test above catches it.
    if (tileX >= 0 && tileX < GameScreen.mapCols && tileY >= 0 && tileY < GameScreen.mapRows)
    {
      int tileIdx = tileY * GameScreen.mapCols + tileX;
      int tileVal = GameScreen.mapTiles[tileIdx];
      int tileId = 0;
      // Negative tile values and values above 2 never land a unit. A tile from 0 to 2 counts only
      // when it equals this unit's lane, so units on other lanes pass through it.
      if (tileVal > -1)
      {
        switch (tileVal)
        {
        case 0:
        case 1:
        case 2:
          tileId = tileVal;
          if (lane == tileId)
          {
            velY = 0;
            stunned = false;
            switch (kind)
            {
            case 17:
              if (state == 7 || state == 13)
              {
                // For example, lane 1 with hitBottom 10 puts posY at 184 - 10 = 174.
                posY = Unit.lanePositions[lane] - hitBottom;
              }
              else
              {
                posY = Unit.lanePositions[lane];
              }
              break;
            default:
              posY = Unit.lanePositions[lane];
            }
          }
          break;
        }
      }
    }

  }


  /**
   * When -1, the unit updates every frame; any other value lets the update methods run only on the
   * frame whose frameNumber equals it.
   */
  public int frameMark = -1;
  public int evasion = 0;
  public int nearRange; //Detection range for movement or trigger
  public int cooldown2; //Cooldown between AI actions
  public int attackMode2; //AI attack strategy ID
  /**
   * Indexed by lane, so lane must stay from 0 to 4; the default lane 4 maps to 214, and lanes 0 to
   * 2 match the tile values moveAndCollide lands on.
   */
  public static final int[] lanePositions = {168, 184, 208, 164, 214};  //Pixel Y positions for each lane

  /*Update the unit's AI behavior based on its current state
   */
  public void updateAi()
  {
    if (frameMark != frameNumber && frameMark != -1)
    {
      return;
    }
    // Collision runs before the pause check, so paused units still land or get removed.
    moveAndCollide(false);
    if (pauseTicks > 0)
    {
      pauseTicks = pauseTicks - 1;
      return;
    }
    // blocking never outlasts the shared bonusActive flag.
    if (blocking == true && bonusActive == false)
    {
      blocking = false;
    }
    if (cooldown > 0)
    {
      cooldown = cooldown - 1;
    }
    switch (state)
    {
      case 0:
        // State 0 calls moveAndCollide a second time this tick, then attackMode2 picks the
        // movement routine.
        moveAndCollide(true);
        actionTimer2 = actionTimer2 - 1;
        switch (attackMode2)
        {
        case 0:
          chaseOpponent();
          break;
        case 1:
          engageTarget();
          break;
        case 2:
          chaseDirect();
          break;
        }
        // accuracy decides when an idle unit stops and spawns kind 38. Mode 1 fires only from an
        // adjacent lane within 10 pixels of the player; mode 2 also fires from two lanes away
        // within 40 pixels.
        switch (accuracy)
        {
        case 1:
          if (Math.abs(lane - Unit.player.lane) == 1 && Math.abs(Unit.player.posX - posX) < 10)
          {
            velX = 0;
            setAnimation(11, true);
            spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
          }
          break;
        case 2:
          if (Math.abs(Unit.player.lane - lane) == 2)
          {
            if (Math.abs(Unit.player.posX - posX) < 40)
            {
              velX = 0;
              setAnimation(11, true);
              spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
            }
          }
          else if (Math.abs(Unit.player.lane - lane) == 1)
          {
            if (Math.abs(Unit.player.posX - posX) < 10)
            {
              velX = 0;
              setAnimation(11, true);
              spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
            }
          }
          break;
        case 0:
          break;
        }

        break;
      case 1:
        actionTimer2 = actionTimer2 - 1;
        if (ready == true && stunned == false)
        {
          setAnimation(0, true);
        }
        break;
      case 2:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(0, true);
        }
        break;
      case 3:
        if (ready == true && stunned == false)
        {
          // On death the static attackRange, actionTimer and bonusActive are reset for every unit
          // and a held lockedTarget is dropped. Units listed in extraStats are revived, kind 37
          // spawns here, and the unit leaves play. If hp is still positive, the unit recovers
          // through animation 5 instead.
          if (hp <= 0)
          {
            actionTimer = 0;
            attackRange = 0;
            bonusActive = false;
            if (lockedTarget == this)
            {
              lockedTarget = null;
            }
            animated = true;
            if (extraStats[0] != -1)
            {
              releaseTargets();
            }
            spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
            active3 = false;
            if (countVisibleActors(true) == 0)
            {
              GameScreen.mapMaxX = GameScreen.mapLimitX;
              activateLeft();
            }
          }
          else
          {
            actionTimer = 0;
            attackRange = 0;
            setAnimation(5, true);
          }
        }
        break;
      case 4:
        // questProgress counts whole pixels moved during knockback, because velX >> 8 drops the
        // fraction: 2560 adds 10 per tick, so the limit of 176 is passed after 18 ticks.
        questProgress = questProgress + (velX >> 8);
        // Touching either view edge, from camX to camX + 176, pins the unit inside and sends it
        // back at 10 pixels per tick. The sign comes from its facing and which side of the player
        // it is on; facing left while right of the player gives -2560.
        if (posX + hitRight >= GameScreen.camX + 176)
        {
          velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
          posX = GameScreen.camX + 176 - hitRight;
          setAnimation(8, true);
          animated = true;
          questProgress = 0;
        }
        else if (posX + hitLeft <= GameScreen.camX)
        {
          velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
          posX = GameScreen.camX - hitLeft;
          setAnimation(8, true);
          animated = true;
          questProgress = 0;
        }
        else if (questProgress <= -176 || questProgress >= 176)
        {
          velX = 0;
          questProgress = 0;
          setAnimation(3, true);
          animated = true;
        }
        break;
      case 5:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(0, true);
        }
        break;
      case 6:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(3, true);
        }
        break;
      case 7:
        if (stunned == false)
        {
          // Launch at 1536 >> 8 = 6 pixels per tick on both axes, with velY toward smaller Y.
          // Facing left while left of the player gives velX -1536.
          velX = facingLeft ? posX < player.posX ? -1536 : 1536 : posX < player.posX ? 1536 : -1536;
          velY = -1536;
          setAnimation(13, true);
        }
        break;
      case 8:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(5, true);
        }
        break;
      case 9:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(10, true);
        }
        break;
      case 10:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(0, true);
        }
        break;
      case 11:
        velX = 0;
        if (ready == true && stunned == false)
        {
          // Mode 1 moves straight to the player's lane and a random spot 35 or 45 pixels before or
          // behind the player. Within 50 pixels of either map limit, the spot is instead forced 40
          // pixels inward.
          if (accuracy == 1)
          {
            lane = player.lane;
            if (player.posX <= GameScreen.mapMinX + 50)
            {
              posX = player.posX + 40;
            }
            else if (player.posX >= GameScreen.mapMaxX - 50)
            {
              posX = player.posX - 40;
            }
            else
            {
              int i = GameScreen.randomRange(0, 3);
              if (i == 0)
              {
                posX = player.posX + (player.facingLeft ? 45 : -45);
              }
              else if (i == 1)
              {
                posX = player.posX + (player.facingLeft ? -45 : 45);
              }
              else if (i == 2)
              {
                posX = player.posX + (player.facingLeft ? 35 : -35);
              }
              else if (i == 3)
              {
                posX = player.posX + (player.facingLeft ? -35 : 35);
              }
            }
          }
          else if (accuracy == 2)
          {
            if (Math.abs(player.lane - lane) == 2)
            {
              lane = lane + (player.lane > lane ? 1 : -1);
            }
            else if (Math.abs(player.lane - lane) == 1)
            {
              lane = lane + (player.lane > lane ? 1 : -1);
              if (player.posX <= GameScreen.mapMinX + 50)
              {
                posX = player.posX + 40;
              }
              else if (player.posX >= GameScreen.mapMaxX - 50)
              {
                posX = player.posX - 40;
              }
              else
              {
                int i = GameScreen.randomRange(0, 3);
                if (i == 0)
                {
                  posX = player.posX + (player.facingLeft ? 45 : -45);
                }
                else if (i == 1)
                {
                  posX = player.posX + (player.facingLeft ? -45 : 45);
                }
                else if (i == 2)
                {
                  posX = player.posX + (player.facingLeft ? 35 : -35);
                }
                else if (i == 3)
                {
                  posX = player.posX + (player.facingLeft ? -35 : 35);
                }
              }
            }
          }
          // Y is resnapped to the possibly new lane before kind 38 spawns at the arrival point.
          posY = Unit.lanePositions[lane];
          spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
          setAnimation(12, true);
        }
        break;
      case 12:
        velX = 0;
        if (ready == true && stunned == false)
        {
          setAnimation(0, true);
        }
        break;
      case 13:
        if (ready == true && stunned == false)
        {
          velX = 0;
          velY = 0;
          posY = Unit.lanePositions[lane];
          setAnimation(0, true);
        }
        break;
      case 14:
        if (ready == true && stunned == false)
        {
          velX = 0;
          // Kind 17 spawns kind 39 at targetX/targetY, passing its attackPower. Kind 4 instead
          // dashes at three times jumpSpeed, which state 15 brings back down to jumpSpeed.
          if (kind == 17)
          {
            spawnActor(39, 0, false, false, targetX, targetY, 0, 0, attackPower, lane);
          }
          else if (kind == 4)
          {
            velX = jumpSpeed * 3;
          }
          setAnimation(15, true);
        }
        break;
      case 15:
        if (ready == true && stunned == false)
        {
          if (kind != 4)
          {
            velX = 0;
          }
          else
          {
            velX = jumpSpeed;
          }
          setAnimation(1, true);
        }
    }

  }

  public int accuracy;
  public boolean stunned = false;
  public int lane = 4; //Lane index
  /**
   * Reused as a pixel counter, both by knockback state 4 and by the stunned hop in updateAlternate
   * state 7.
   */
  public int questProgress = 0;
  public boolean boxOpened = false;
  /**
   * Countdown for kind 19 after boxOpened; the unit leaves play once it reaches 0.
   */
  public int dyingTicks = 0;
  public int actionTimer2 = 0;
  public boolean blocking = false;
  /**
   * While positive, each update decrements it and skips the state logic for that tick.
   */
  public int pauseTicks = 0;
  public int hp;
  public int jumpSpeed;
  public int attackPower;

  /*Reactivate the units whose ids are held in extraStats
   */
  public void releaseTargets()
  {
    // Kind 12 revives every inactive actor whose hitPoints equals extraStats[0] and puts it on its
    // own lane and X. Other kinds check all six entries.
    if (kind == 12)
    {
      int i = 0;
      i = 0;
      while (i < Unit.actorCount)
      {
        if (extraStats[0] == Unit.actors[i].hitPoints && Unit.actors[i].active3 == false)
        {
          Unit.actors[i].active3 = true;
          Unit.actors[i].hp = Unit.actors[i].maxHp;
          Unit.actors[i].lane = lane;
          Unit.actors[i].posX = posX;
          Unit.actors[i].posY = Unit.lanePositions[lane];
        }
        i = i + 1;
      }
    }
    else
    {
      int j = 0;
      j = 0;
      while (j < extraStats.length)
      {
        int i = 0;
        i = 0;
        while (i < Unit.actorCount)
        {
          // A revived actor becomes active at once and no longer matches, so an id listed twice
          // revives an actor only once per call.
          if (extraStats[j] == Unit.actors[i].hitPoints && Unit.actors[i].active3 == false)
          {
            Unit.actors[i].active3 = true;
            Unit.actors[i].hp = Unit.actors[i].maxHp;
            // Entries 0 to 2 reappear 20 pixels left of the view and entries 3 to 5 reappear 20
            // pixels right of it, clamped to the map; camX 100 gives X 80 or 296. Lane and posY
            // are left unchanged here.
            if (j < 3)
            {
              Unit.actors[i].posX = GameScreen.clampValue(GameScreen.camX - 20, GameScreen.mapMinX, GameScreen.mapMaxX);
            }
            else
            {
              Unit.actors[i].posX = GameScreen.clampValue(GameScreen.camX + 176 + 20, GameScreen.mapMinX, GameScreen.mapMaxX);
            }
          }
          i = i + 1;
        }
        j = j + 1;
      }
    }
  }

  /*AI update for units that keep to the player's lane
   */
  public void updateAlternate()
  {
    if (frameMark != frameNumber && frameMark != -1)
    {
      return;
    }
    moveAndCollide(false);
    // Lane is forced to the player's lane every tick, before the pause check, so this unit always
    // shares the player's lane.
    lane = player.lane;
    if (blocking == true && bonusActive == false)
    {
      blocking = false;
    }
    if (pauseTicks > 0)
    {
      pauseTicks = pauseTicks - 1;
      return;
    }
    if (cooldown > 0)
    {
      cooldown = cooldown - 1;
    }
    switch (state)
    {
      case 0:
        moveAndCollide(true);
        actionTimer2 -= 1;
        // Modes 7 and 8 return right after moving.
        switch (attackMode2)
        {
          case 7:
            approachPlayer();
            return;
          case 8:
            approachTarget();
            return;
        }
        break;
      case 1:
        actionTimer2 -= 1;
        // Unlike updateAi, state 1 here does not wait for stunned to clear.
        if (ready == true)
        {
          setAnimation(0, true);
        }
        break;
      case 2:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(0, true);
        }
        break;
      case 3:
        if (ready == true && stunned == false)
        {
          if (hp <= 0)
          {
            actionTimer = 0;
            attackRange = 0;
            bonusActive = false;
            if (lockedTarget == this)
            {
              lockedTarget = null;
            }
            if (extraStats[0] != -1)
            {
              releaseTargets();
            }
            spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
            active3 = false;
            if (countVisibleActors(true) == 0)
            {
              GameScreen.mapMaxX = GameScreen.mapLimitX;
              activateLeft();
            }
          }
          else
          {
            actionTimer = 0;
            attackRange = 0;
            setAnimation(5, true);
          }
        }
        break;
      case 4:
        // Same knockback as updateAi state 4, except that animated is not set here.
        questProgress = questProgress + (velX >> 8);
        if (posX + hitRight >= GameScreen.camX + 176)
        {
          velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
          posX = GameScreen.camX + 176 - hitRight;
          setAnimation(8, true);
          questProgress = 0;
          break;
        }
        if (posX + hitLeft <= GameScreen.camX)
        {
          velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
          posX = GameScreen.camX - hitLeft;
          setAnimation(8, true);
          questProgress = 0;
          break;
        }
        if (questProgress <= -176 || questProgress >= 176)
        {
          velX = 0;
          questProgress = 0;
          setAnimation(3, true);
        }
        break;
      case 5:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(0, true);
        }
        break;
      case 6:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(3, true);
        }
        break;
      // While stunned, questProgress adds the pixels moved along Y. Once it passes 45, the unit is
      // snapped back to its lane Y and launched again, which repeats as long as stunned stays set.
      case 7:
        if (stunned == true)
        {
          questProgress = questProgress + (velY >> 8);
          if (questProgress > 45)
          {
            posY = Unit.lanePositions[lane];
            questProgress = 0;
            velX = facingLeft ? posX < player.posX ? -1536 : 1536 : posX < player.posX ? 1536 : -1536;
            velY = -1536;
            setAnimation(13, true);
          }
        }
        break;
      case 8:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(5, true);
        }
        break;
      case 9:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(10, true);
        }
        break;
      case 10:
        if (ready == true && stunned == false)
        {
          velX = 0;
          setAnimation(0, true);
        }
        break;
      case 13:
        if (ready == true && stunned == false)
        {
          velX = 0;
          velY = 0;
          setAnimation(0, true);
        }
        break;
      case 14:
        if (ready == true && stunned == false)
        {
          // Velocity is the gap to the target shifted left by 5, so the unit covers 1/8 of the
          // starting gap per tick. A 40-pixel gap gives 1280, which is 5 pixels per tick and
          // arrives in 8 ticks; the X sign follows facingLeft.
          velX = facingLeft ? targetX - posX << 5 : -(targetX - posX) << 5;
          velY = targetY - posY << 5;
          setAnimation(15, true);
        }
        break;
      case 15:
        if (ready == true && stunned == false)
        {
          // The next target is 80 pixels from the player on this unit's side, clamped to the map,
          // with a random Y from player.posY - 50 to player.posY.
          targetX = GameScreen.clampValue(player.posX + (player.posX > posX ? -80 : 80), GameScreen.mapMinX, GameScreen.mapMaxX);
          targetY = GameScreen.randomRange(player.posY - 50, player.posY);
          velX = 0;
          velY = 0;
          setAnimation(0, true);
        }
    }

  }

  /**
   * Added to the shared hitsTaken when the unit drops out of the map.
   */
  public int bonus = 0;
  public int targetX = 0; //Target X position
  public int targetY = 0; //Target Y position

  /*Update the special unit kinds 19, 20 and 21
   */
  public void updateSpecial()
  {
    if (frameMark != frameNumber && frameMark != -1)
    {
      return;
    }
    switch (kind)
    {
    // For kind 19 the order is collision, pause, box countdown, then timers, so a paused box does
    // not count down.
    case 19:
      moveAndCollide(false);
      if (pauseTicks > 0)
      {
        pauseTicks = pauseTicks - 1;
        return;
      }
      // Once boxOpened is set, dyingTicks counts down, and the unit leaves play on the first
      // unpaused tick where it is 0 or below.
      if (boxOpened == true)
      {
        if (dyingTicks <= 0)
        {
          active3 = false;
          boxOpened = false;
          return;
        }
        if (dyingTicks > 0)
        {
          dyingTicks = dyingTicks - 1;
        }
      }
      actionTimer2 = actionTimer2 - 1;
      if (cooldown > 0)
      {
        cooldown = cooldown - 1;
      }
      if (state == 3)
      {
        if (hp <= 0)
        {
          actionTimer = 0;
          attackRange = 0;
          bonusActive = false;
          if (lockedTarget == this)
          {
            lockedTarget = null;
          }
          if (extraStats[0] != -1)
          {
            releaseTargets();
          }
          spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
          active3 = false;
          if (countVisibleActors(true) == 0)
          {
            GameScreen.mapMaxX = GameScreen.mapLimitX;
            activateLeft();
          }
        }

      }
      else if (state == 2)
      {
        if (ready == true)
        {
          setAnimation(1, false);
        }
      }
      else if (state == 1)
      {
        // actionTimer2 drops by one each tick above; when it runs out it is reloaded from
        // cooldown2, so cooldown2 ticks pass between actions.
        if (actionTimer2 <= 0)
        {
          actionTimer2 = cooldown2;
          setAnimation(0, false);
        }
      }
      else if (state == 0 && ready == true)
      {
        setAnimation(1, false);
      }
      break;
    case 20:
      // Kind 20 waits until the player is within nearRange horizontally and calls activateRight on
      // every such tick. Once ready, it sets facingLeft from the player's side, takes the player's
      // lane and charges at jumpSpeed.
      if (state == 0)
      {
        int range = Math.abs(player.posX - posX);
        if (range <= nearRange)
        {
          activateRight();
          if (ready == true)
          {
            if (player.posX > posX)
            {
              facingLeft = true;
            }
            else
            {
              facingLeft = false;
            }
            lane = player.lane;
            posY = Unit.lanePositions[lane];
            velX = jumpSpeed;
            setAnimation(1, true);
          }
        }
      }
      else if (state == 1 && (!facingLeft && posX <= GameScreen.camX || facingLeft && posX >= GameScreen.camX + 176))
      {
          if (extraStats[0] != -1)
          {
            releaseTargets();
          }
          active3 = false;
      }
      break;
    case 21:
      // Kind 21 appears 242 pixels to one side of the player and 192 pixels above the lane Y, then
      // moves at 3072 on both axes; at 12 pixels per tick it covers the 192 pixels in 16 ticks.
      if (state == 0)
      {
        int range = Math.abs(player.posX - posX);
        if (range <= nearRange)
        {
          activateRight();
          if (ready == true)
          {
            lane = player.lane;
            posX = player.posX + (player.posX < posX ? 242 : -242);
            posY = Unit.lanePositions[lane] - 192;
            velX = player.posX < posX ? 3072 : -3072;
            velY = 3072;
            setAnimation(1, true);
          }
        }
      }
      else if (state == 1)
      {
        if (posY >= Unit.lanePositions[lane])
        {
          velY = 0;
          velX = 0;
          setAnimation(2, true);
        }
      }
      else if (state == 2 && ready == true)
      {
        if (extraStats[0] != -1)
        {
          releaseTargets();
        }
        active3 = false;
      }
      break;
    }
  }

  /*Move the unit onto the player's lane
   */
  public void copySlot()
  {
    lane = player.lane;
  }

  /**
   * Deactivates only after the current animation sets ready; the other release methods below share
   * this body.
   */
  public void releaseOnGround()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  public void releaseOnWall()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  public void releaseOnCeiling()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  public void releaseOnFloor()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  /*Stop and deactivate the unit once it has left the view
   */
  public void stopOutOfView()
  {
    // A unit not facing left is removed once its hitbox is wholly left of the view; a unit facing
    // left is removed once its hitbox is wholly right of it.
    if (!facingLeft && posX + hitRight < GameScreen.camX || facingLeft && posX + hitLeft > GameScreen.camX + 176)
    {
			velX = 0;
			velY = 0;
			active3 = false;
    }
  }

  /*Stop and deactivate the unit once it has left the view,
   * and set its speed from its state
   */
  public void stopOutOfViewAndDash()
  {
    if (!facingLeft && posX + hitRight < GameScreen.camX || facingLeft && posX + hitLeft > GameScreen.camX + 176)
    {
			velX = 0;
			velY = 0;
			active3 = false;
    }
    // This runs even right after the deactivation above. In state 0, once ready, velX becomes 2560
    // (10 pixels per tick); in state 1, once ready, the unit stops.
    if (state == 0)
    {
      if (ready == true)
      {
      velX = 2560;
      }
    }
    else if (state == 1)
    {
      if (ready == true)
      {
        velX = 0;
      }
    }
  }

  public void releaseOnHit()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  public void releaseOnLand()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  public void releaseOnEnd()
  {
    if (ready == true)
    {
      active3 = false;
    }
  }

  /**
   * Up to six unit ids for releaseTargets, and callers skip the call when entry 0 is -1. Outside
   * kind 12, entries 0 to 2 return left of the view and entries 3 to 5 return right of it.
   */
  public int[] extraStats = new int[6];

  //Keeps the unit at the player's X position
  public void followLeader()
  {
    // X follows the player on every call, while Y stays fixed at 219.
    posX = player.posX;
    posY = 219;
    switch (state)
    {
    case 0:
      if (bonusActive == false)
      {
        setAnimation(2, true);
      }
      break;
    case 1:
      // State 1 waits until the player's holdTicks run out.
      if (player.holdTicks <= 0)
      {
        setAnimation(2, true);
      }
      break;
    }
  }

  public static int cooldownMax = 10;
  public static int cooldownBase = 10;
  /**
   * Static: any unit that dies or recovers in state 3 resets it to 0 for every unit.
   */
  public static int attackRange = 0;
  public static int actionTimer = 0;
  /**
   * Static: a dying unit clears it, which also ends blocking for every unit on its next update.
   */
  public static boolean bonusActive = false;

  /**
   * Defaults to true, so moveAndCollide keeps a new unit stunned until it first lands.
   */
  public boolean animated = true;
  /**
   * Drops by one per update, stopping at 0.
   */
  public int cooldown = 0;

  /*Run the selected action if airY is high enough,
   * otherwise show a message
   */
  public void chooseAttack()
  {

    // Once ready in state 0, the unit removes itself and clears flagL before reading the shared
    // selectedIndex; -1 means no choice, and the index is left unchanged.
    switch (state)
    {
      case 0:
        if (ready == true)
        {
          active3 = false;
          flagL = false;
          if (selectedIndex == -1)
          {
            break;
          }
          if (selectedIndex == 0)
          {
            // Each choice needs airY to be at least column 2 of its skillTable row, using rows 5,
            // 6 and 4 for choices 0, 1 and 2. If so, the player switches to action 16, 17 or 15;
            // otherwise messages[0] is shown.
            if (airY >= skillTable[5][2])
            {
              Unit leader = player;
              leader.changeAction(16);
            }
            else
            {
              GameScreen.showMessage(messages[0]);
            }

          }
          else if (selectedIndex == 1)
          {
            if (airY >= skillTable[6][2])
            {
              Unit leader = player;
              leader.changeAction(17);
            }
            else
            {
              GameScreen.showMessage(messages[0]);
            }

          }
          else if (selectedIndex == 2)
          {
            if (airY >= skillTable[4][2])
            {
              Unit leader = player;
              leader.changeAction(15);
            }
            else
            {
              GameScreen.showMessage(messages[0]);
            }

          }
          // Reset here so that each choice is acted on only once.
          selectedIndex = -1;
        }
        break;
    }

  }

  /**
   * Compared with each unit's frameMark to decide whether that unit updates this frame.
   */
  public static int frameNumber = 0;
  public static boolean flagL = false;
  /**
   * -1 while nothing is chosen; chooseAttack reads it and then resets it.
   */
  public static int selectedIndex = -1;
  public static int counterX = 0;
  public static int counterY = 0;
  public static int cameraX = 0;
  public static int cameraY = 0;

  public static int counterB = 0;
  public static int cannonPower = 0;
  public static int baseSpeed = 110;
  /**
   * Compared against skillTable costs in chooseAttack.
   */
  public static int airY = 110;
  public static int energyMax = 210;
  /**
   * Running total of the bonus values of units that dropped out of the map.
   */
  public static int hitsTaken = 0;
  public static int hitsGiven = 0;

}
