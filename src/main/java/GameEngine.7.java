import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public final class GameEngine implements GameConstants  { 
	private final byte[][][] tileLayers;
	private final byte[][] layerRows;
	private final int[][][] spriteFrames;
	private final int[][][] frameOffsets;
	private final int[][][] frameSizes;
	public static Player player;
	public static short tickCount = 0;
	private static short stepCount = 0;
	public static final int unitSpan = unitCount * 20;
	public static GameManager manager = null;
	public static int levelIndex = 0;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static byte[][] collisionMaps = null;
	private static int[][] exitZones;
	private int hitPoints;
	public static boolean actionPending = false;
	public static Enemy[] enemies;
	private static Turret[] effects;
	private int scrollX;
	private int scrollY;
	private int pointerX;
	private int pointerY;
	private int focusX;
	private int focusY;
	private int nextState;

	public static int[][] findPath(int loccol, int locrow, int destcol, int destrow, boolean attack)
	{
		LayoutNode next = null;

		//two lists, open and closed
		final Hashtable open = new Hashtable();
		final Hashtable closed = new Hashtable();

		LayoutNode current = new LayoutNode();
		LayoutNode dest = new LayoutNode();

		//start location
		current.row = locrow;
		current.col = loccol;

		//destination
		dest.row += destrow;
		dest.col = destcol;

		current.cost = 0;

		int key = 0;

		//store a G/H/F value
		current.heuristic = GameEngine.manhattanDistance(loccol, locrow, destcol, destrow);
		current.parent = null;

		current.updateScore();

		// A start that already equals the destination returns null, the same result as an
		// unreachable destination, so callers cannot tell the two apart.
		if(current.heuristic == 0) return null;

		// Node keys pack col into the high bits and row into the low 8 bits, so two tiles only get
		// distinct keys while row stays below 256.
		open.put(new Integer((current.col << 8) + current.row), current);

		while(open.isEmpty() == false)
		{
			// Only a node scoring below 10000 can be picked here.
			int bestScore = 10000;

			//loop through the choices and find the best one (lowest F value)
			Enumeration enu = open.elements();
			while(enu.hasMoreElements())
			{
				current = (LayoutNode)enu.nextElement();
				if(current.score < bestScore)
				{
					bestScore			= current.score;
					key					= (current.col << 8) + current.row;
				}
			}

			//move the best node to the closed list
			Integer ikey = new Integer(key);
			current = (LayoutNode)open.get(ikey);

			open.remove(ikey);
			closed.put(ikey, current);

			//destination found?
			if((current.row == dest.row) && (current.col == dest.col))
			{
				// Each step adds 2 to cost, so cost >> 1 is the step count. For example, cost 6
				// gives 3 entries, listed from the destination back toward the start, with the
				// start tile itself left out.
				int[][] nodes = new int[(int)(current.cost >> 1)][2];

				for(int i = 0; i < nodes.length; i++)
				{
					nodes[i][0] = current.col;
					nodes[i][1] = current.row;
					current = current.parent;
				}

				return nodes;
			}

			//add adjacent tiles

			//0 = UP
			//1 = RIGHT
			//2 = DOWN
			//3 = LEFT
			int dir;

			boolean WALL;
			boolean MONSTER;

			for(dir = 0; dir < 4; dir++)
			{
				//reset flags
				WALL = false;
				MONSTER = false;
				key = 0;

				next = new LayoutNode();

				next.row = current.row;
				next.col = current.col;

				switch(dir)
				{
				case 0:
					//up selected
					if((next.row - 2 >= 0) && ((collisionMaps[next.col][(int)next.row] & 0x2) == 0x0))
					{
						//check for monsters/player
						if(next.row - 2 >= 0 && (collisionMaps[next.col][next.row - 2] & 0x10) != 0) MONSTER = true;
					}
					else WALL = true;

					next.row -= 2;
					break;

				case 1:
					//right selected
					if(next.row + 1 < GameEngine.mapWidth && (collisionMaps[next.col][(int)next.row + 1] & 0x8) == 0x0)
					{
						//check for monsters/player
						if(next.row + 2 < GameEngine.mapWidth && (collisionMaps[next.col][next.row + 2] & 0x10) != 0) MONSTER = true;
					}
					else WALL = true;

					next.row += 2;
					break;

				case 2:
					//down selected
					if(next.col + 2 < GameEngine.mapHeight && (collisionMaps[(int)next.col][next.row] & 0x4) == 0x0)
					{
						//check for monsters/player
						if(next.col + 2 < GameEngine.mapHeight && (collisionMaps[next.col + 2][next.row] & 0x10) != 0) MONSTER = true;
					}
					else WALL = true;

					next.col += 2;
					break;

				case 3:
					//left selected
					if((next.col - 1 >= 0) && ((collisionMaps[next.col - 1][next.row] & 0x1) == 0x0))
					{
						//check for monsters/player
						if(next.col - 2 >= 0 && (collisionMaps[next.col - 2][next.row] & 0x10) != 0) MONSTER = true;
					}
					else WALL = true;

					next.col -= 2;
					break;
				}

				// In attack mode the player's tile counts as blocked, so it is never expanded as a
				// step.
				if(attack && next.row == GameEngine.player.tileY && next.col == GameEngine.player.tileX) WALL = true;

				if(MONSTER)
				{
					for(int enemy = 0; enemy < GameEngine.enemies.length; enemy++)
					{
						// The enemy's tileRow is compared with next.col and its tileCol with
						// next.row, which matches how this method indexes collisionMaps by
						// [col][row].
						if(GameEngine.enemies[enemy].tileRow == next.col && GameEngine.enemies[enemy].tileCol == next.row)
						{
							if(GameEngine.enemies[enemy].pathIndex > 0)
							{
								// An enemy already partway along its path that blocks this step is
								// told to skip its attack.
								GameEngine.enemies[enemy].skipAttack = true;
							}
							break;
						}
					}
				}

				if(WALL || MONSTER) continue;

				key = new Integer((next.col << 8) + next.row).intValue();

				if(!closed.containsKey(new Integer(key)))
				{
					//generate the G/H/F score
					int h = (int)GameEngine.manhattanDistance(next.col, next.row, dest.col, dest.row);
					next.cost += current.cost + 2;
					next.heuristic = h;
					next.parent = current;
					next.updateScore();

					LayoutNode nextOnList = null;

					// A tile already on the open list is replaced only when the new route to it is
					// cheaper.
					if((nextOnList = (LayoutNode)open.get(new Integer(key))) == null) open.put(new Integer(key), next);
					else
					{
						//only add if it has a smaller G value
						if(next.cost < nextOnList.cost)
						{
							open.remove(new Integer(key));
							open.put(new Integer(key), next);
						}
					}
				}
			}
		}

		return null;
	}

	//generate a random number between the two values supplied
	public static int randomBetween(int first, int second)
	{
		// Both ends are included. For example, (3, 5) gives 3 + n % 3, which falls in 3 to 5.
		return (first + (Math.abs((new Random()).nextInt())) % (((second + 1) - first)));
	}

	//the output map
	private int[][] hazardMap;
	
	//the control point array, stores the four points on the Bezier curve (the beginning and ending points most importantly)
	private int[][] controlPoints;
	
	//the recursion level used in the curve creation
	private int ladderCount;
	
	//the array index counter into the hazardMap array
	private int animTimer;

	//recursively subdivide the Bezier curve
	private void subdivideBezier(int[][] bezierPoints, int x)
	{
		// Each leaf of the recursion writes its first point only, giving 2^x points that run in
		// order from the start of the curve.
		try
		{
			//stop the recursive calls
			if(x <= 0)
			{
				hazardMap[animTimer][0] = bezierPoints[0][0];
				hazardMap[animTimer][1] = bezierPoints[0][1];
				animTimer++;
				return;
			}

			//left and right halves of the current curve
			int[][] leftPoints = new int[4][2];
			int[][] rightPoints = new int[4][2];
	
			//set the control points
			leftPoints[0][0] = bezierPoints[0][0];
			leftPoints[0][1] = bezierPoints[0][1];
			leftPoints[1][0] = ((bezierPoints[0][0] + bezierPoints[1][0]) / 2);
			leftPoints[1][1] = ((bezierPoints[0][1] + bezierPoints[1][1]) / 2);
			leftPoints[2][0] = ((bezierPoints[0][0] + 2 * bezierPoints[1][0] + bezierPoints[2][0]) / 4);
			leftPoints[2][1] = ((bezierPoints[0][1] + 2 * bezierPoints[1][1] + bezierPoints[2][1]) / 4);
			leftPoints[3][0] = ((bezierPoints[0][0] + 3 * bezierPoints[1][0] + 3 * bezierPoints[2][0] + bezierPoints[3][0]) / 8);
			leftPoints[3][1] = ((bezierPoints[0][1] + 3 * bezierPoints[1][1] + 3 * bezierPoints[2][1] + bezierPoints[3][1]) / 8);
			rightPoints[0][0] = leftPoints[3][0];
			rightPoints[0][1] = leftPoints[3][1];
			rightPoints[1][0] = ((bezierPoints[1][0] + 2 * bezierPoints[2][0] + bezierPoints[3][0]) / 4);
			rightPoints[1][1] = ((bezierPoints[1][1] + 2 * bezierPoints[2][1] + bezierPoints[3][1]) / 4);
			rightPoints[2][0] = ((bezierPoints[2][0] + bezierPoints[3][0]) / 2);
			rightPoints[2][1] = ((bezierPoints[2][1] + bezierPoints[3][1]) / 2);
			rightPoints[3][0] = bezierPoints[3][0];
			rightPoints[3][1] = bezierPoints[3][1];
		
			//recursively call the method to subdivide the left and right side of the current control points even further
			//(depth/recursion level determined by x)
			subdivideBezier(leftPoints, x - 1);
			subdivideBezier(rightPoints, x - 1);
	
		}catch(Exception e){e.printStackTrace();}
	}

	//the direction mask moves the start control point by 20:
	//1 = up, 2 = left, 4 = down, 8 = right
	//3 = up/left, 6 = down/left, 12 = down/right, 9 = up/right
	//any other value leaves it unchanged
	private void buildCurve(final int sx, final int sy, final int ex, final int ey, final int ly, final int direction)
	{
		controlPoints[0][0] = sx;
		controlPoints[0][1] = sy;
		controlPoints[3][0] = ex;
		controlPoints[3][1] = ey;

		// The start is shifted before the inner points are worked out, so the thirds below are
		// measured from the shifted start.
		switch(direction)
		{
		case 1: controlPoints[0][1] -= 20; break;
		case 4: controlPoints[0][1] += 20; break;
		case 2: controlPoints[0][0] -= 20; break;
		case 8: controlPoints[0][0] += 20; break;
		
		case 3: 
			controlPoints[0][0] -= 20;
			controlPoints[0][1] -= 20;
			break;
			
		case 6: 
			controlPoints[0][0] -= 20;
			controlPoints[0][1] += 20;
			break;
			
		case 9: 
			controlPoints[0][0] += 20;
			controlPoints[0][1] -= 20;
			break;
			
		case 12: 
			controlPoints[0][0] += 20;
			controlPoints[0][1] += 20;
			break;

		default: break;
		}
		
		//x-coordinates
		if(controlPoints[3][0] > controlPoints[0][0])
		{
			// The inner points sit at one third and two thirds of the way. For example, start x 0
			// and end x 90 give 30 and 60.
			controlPoints[1][0] = controlPoints[0][0] + ((controlPoints[3][0] - controlPoints[0][0]) / 3);
			controlPoints[2][0] = controlPoints[0][0] + (((controlPoints[3][0] - controlPoints[0][0]) << 1) / 3);
		}
		else if(controlPoints[3][0] < controlPoints[0][0])
		{
			controlPoints[1][0] = controlPoints[0][0] - ((controlPoints[0][0] - controlPoints[3][0]) / 3);
			controlPoints[2][0] = controlPoints[0][0] - (((controlPoints[0][0] - controlPoints[3][0]) << 1) / 3);
		}
		else
		{
			controlPoints[1][0] = controlPoints[0][0];
			controlPoints[2][0] = controlPoints[0][0];
		}

		//y-coordinates, lifted by ly
		if(controlPoints[3][1] > controlPoints[0][1])
		{
			// Subtracting ly raises both inner points on screen, which makes the arc.
			controlPoints[1][1] = controlPoints[0][1] + ((controlPoints[3][1] - controlPoints[0][1]) / 3) - ly;
			controlPoints[2][1] = controlPoints[0][1] + (((controlPoints[3][1] - controlPoints[0][1]) << 1) / 3) - ly;
		}
		else if(controlPoints[3][1] < controlPoints[0][1])
		{
			controlPoints[1][1] = controlPoints[0][1] - ((controlPoints[0][1] - controlPoints[3][1]) / 3) - ly;
			controlPoints[2][1] = controlPoints[0][1] - (((controlPoints[0][1] - controlPoints[3][1]) << 1) / 3) - ly;
		}
		else
		{
			controlPoints[1][1] = controlPoints[0][1] - ly;
			controlPoints[2][1] = controlPoints[0][1] - ly;
		}

		// animTimer doubles as the write index for subdivideBezier. The leaves plus the end point
		// fill 2^ladderCount + 1 rows of hazardMap, so hazardMap needs at least that many.
		animTimer = 0; //reset animation timer
		subdivideBezier(controlPoints, ladderCount);
		hazardMap[animTimer][0] = controlPoints[3][0];
		hazardMap[animTimer][1] = controlPoints[3][1];
	}
	
	private void spawnProjectile(final int sx, final int sy, final int ex, final int ey, final boolean up)
	{
		if(!up)
		{
			effects[0] = new Turret(ex, ey, 25);
		}
		else
		{
			final int direction = getDirectionMask(sx, sy, ex, ey, 0);

			effects[0] = new Turret(ex, ey, 27);
			
			// Each direction owns an even frame and the odd frame after it. advanceAnimation flips
			// between the two, and an unlisted direction keeps the Turret's own frame2.
			switch(direction)
			{
			case 8: effects[0].frame2 = 4; break;
			case 12: effects[0].frame2 = 6; break;
			case 4: effects[0].frame2 = 8; break;
			case 6: effects[0].frame2 = 10; break;
			case 2: effects[0].frame2 = 12; break;
			case 3: effects[0].frame2 = 14; break;
			case 1: effects[0].frame2 = 0; break;
			case 9: effects[0].frame2 = 2; break;
			}
		}

		// This reads the start point that buildCurve left, so buildCurve has to run first.
		effects[0].posX = controlPoints[0][0];
		effects[0].posY = controlPoints[0][1];
		effects[0].layer = effects[0].posY;
		animTimer = 0;
	}
	
	private void advanceAnimation(final int damage)
	{
		// The index is incremented before it is read, so hazardMap[0] is never shown from here.
		animTimer++;

		if(animTimer < hazardMap.length)
		{
			effects[0].posX = hazardMap[animTimer][0];
			effects[0].posY = hazardMap[animTimer][1];
			// Draw order follows a straight line from the start y to the y at index 16, ignoring
			// the arc's lift. For example, y 100 to 168 steps by 68 / 17 = 4 per tick. This needs
			// hazardMap to have at least 17 rows.
			effects[0].layer = hazardMap[0][1] + (((hazardMap[16][1] - hazardMap[0][1]) / 17) * animTimer);
			
			if(effects[0].kind != 25)
			{
				//toggle between the two frames of the current direction
				if(effects[0].frame2 % 2 == 0)
				{
					effects[0].frame2++;
					return;
				}
				else
				{	
					effects[0].frame2--;
					return;
				}
			}
			else if(animTimer >= 0 && animTimer <= 1 || (animTimer >= 15 && animTimer <= 16))
			{
				effects[0].frame2 = 0;
				return;
			}
			else if(animTimer >= 2 && animTimer <= 3 || (animTimer >= 13 && animTimer <= 14))
			{
				effects[0].frame2 = 1;
				return;
			}
			else if(animTimer >= 4 && animTimer <= 6 || (animTimer >= 10 && animTimer <= 12))
			{
				effects[0].frame2 = 2;
				return;
			}
			else if(animTimer >= 7 && animTimer <= 9)
			{
				effects[0].frame2 = 3;
				return;
			}
		}
		else 
		{
			// Past the end of the curve, the first call kills the effect and deals the blast.
			// Later calls clear the slot once the effect is no longer visible, and until then they
			// do nothing.
			if(effects[0].visible && !effects[0].dead)
			{
				effects[0].kill();
				triggerAreaEffect(effects[0].col, effects[0].row, 1, effects[0].timer, damage);
				
				GameCanvas.sound.playSound(0, 9, 0x0);
			}
			else
			{
				if(!effects[0].visible)
				{
					effects[0] = null;
					return;
				}
			}
		}
	}
	
	private void triggerAreaEffect(final int centerX, final int centerY, final int size, final int timer, final int damage)
	{
		// The blast covers a 5 by 5 tile box around the center.
		final int y1 = centerY - 2;
		final int x1 = centerX - 2;
		final int y2 = centerY + 2;
		final int x2 = centerX + 2;

		if(player.tileX >= x1 && player.tileX <= x2 && player.tileY >= y1 && player.tileY <= y2 && player.pause == 0)
		{
			player.takeDamage(timer, 0);
			// A damage value of 4 also knocks the target away from the center.
			if(damage == 4)
			{
				player.tryJump(directionBetween(centerX, centerY, player.tileX, player.tileY));
			}
		}

		for(int index = 0; index < enemies.length; index++)
		{
			// An enemy is hit only if it is alive and not moving, and it is either on the center
			// or reachable from the center in its direction.
			if(enemies[index].alive && enemies[index].tileRow >= x1 && enemies[index].tileRow <= x2 && enemies[index].tileCol >= y1 && enemies[index].tileCol <= y2
				&& (canMoveDirection(centerX, centerY, enemies[index].tileRow, enemies[index].tileCol, directionBetween(centerX, centerY, enemies[index].tileRow, enemies[index].tileCol))
					|| enemies[index].tileCol == centerY && enemies[index].tileRow == centerX)
				&& !enemies[index].isMoving)
			{
				enemies[index].takeDamage(timer, 0, damage);
				if(damage == 4)
				{
					enemies[index].stepDirection(directionBetween(centerX, centerY, enemies[index].tileRow, enemies[index].tileCol));
				}
				else
				{
					enemies[index].engageHero();
				}
			}
		}

		for(int index = 0; index < effects.length; index++)
		{
			if(effects[index] != null && effects[index].visible && effects[index].centered && !effects[index].dead
				&& effects[index].col >= x1 && effects[index].col <= x2 && effects[index].row >= y1 && effects[index].row <= y2
				&& (canMoveDirection(centerX, centerY, effects[index].col, effects[index].row, directionBetween(centerX, centerY, effects[index].col, effects[index].row))
					|| effects[index].row == centerY && effects[index].col == centerX))
			{
				// The effect is killed before its own blast runs, so the !dead check stops the
				// chain from hitting it again.
				effects[index].kill();
				triggerAreaEffect(effects[index].col, effects[index].row, 1, effects[index].timer, 4);

				GameCanvas.sound.playSound(0, 9, 0x0);
			}
		}
	}

	private static void updateGates()
	{
		for(int index = 0; index < effects.length; index++)
		{
			boolean trapDoorBlocked = false;

			if(effects[index] != null)
			{
				// Kind 22 covers col and col + 2 on one row, and kind 23 covers row and row - 2 in
				// one column. Either one is reversed while the player or any live enemy stands on
				// one of its tiles.
				if(effects[index].kind == 22)
				{
					if(player.tileY == effects[index].row && player.tileX == effects[index].col
							|| player.tileY == effects[index].row && player.tileX == effects[index].col + 2)
					{
						trapDoorBlocked = true;
					}

					for(int index2 = 0; index2 < enemies.length; index2++)
					{
						if(enemies[index2].alive &&
							(enemies[index2].tileCol == effects[index].row && enemies[index2].tileRow == effects[index].col
							|| enemies[index2].tileCol == effects[index].row && enemies[index2].tileRow == effects[index].col + 2))
						{
							trapDoorBlocked = true;
						}
					}

					effects[index].setReversed(trapDoorBlocked);
				}
				else if(effects[index].kind == 23)
				{
					if(player.tileY == effects[index].row && player.tileX == effects[index].col
						|| player.tileY == effects[index].row - 2 && player.tileX == effects[index].col)
					{
						trapDoorBlocked = true;
					}

					for(int index2 = 0; index2 < enemies.length; index2++)
					{
						if(enemies[index2].alive &&
							(enemies[index2].tileCol == effects[index].row && enemies[index2].tileRow == effects[index].col
							|| enemies[index2].tileCol == effects[index].row - 2 && enemies[index2].tileRow == effects[index].col))
						{
							trapDoorBlocked = true;
						}
					}

					effects[index].setReversed(trapDoorBlocked);
				}
			}
		}
	}

	final boolean checkZone()
	{
		// exitZones[0][0] holds a wait mode. The rows indexed by hitPoints hold boxes as minX,
		// minY, maxX, maxY.
		if(exitZones[0][0] != 0)
		{
			boolean clear = true;

			switch(exitZones[0][0])
			{
			//wait until no enemy has a target
			case 1:
				// While any enemy has a target, this returns false at once and skips the zone
				// check.
				for(int index = 0; index < enemies.length; index++) {if(enemies[index].hasTarget) {nextState = 4; return false;}}
				break;

				//wait until all enemies are dead
			case 2: 

				for(int index = 0; index < enemies.length; index++) 
				{
					if(enemies[index].alive) 
					{
						clear = false;
					}
				}

				//on levels 16 and 17 only the first enemy has to be dead
				if(levelIndex == 16 && !enemies[0].alive) clear = true;
				if(levelIndex == 17 && !enemies[0].alive) clear = true;

				if(clear)
				{
					nextState = 3;
					actionPending = true;
					return true;
				}

				break;

				//once all enemies are dead, the player's tile becomes the next two zones
			case 3:

				for(int index = 0; index < enemies.length; index++) {if(enemies[index].alive) {clear = false;}}

				if(clear)
				{
					// This needs hitPoints + 1 to be a valid row. Clearing the mode afterwards
					// makes this run only once.
					exitZones[hitPoints][0] = player.tileX;
					exitZones[hitPoints][1] = player.tileY;
					exitZones[hitPoints][2] = player.tileX;
					exitZones[hitPoints][3] = player.tileY;
					exitZones[hitPoints + 1][0] = player.tileX;
					exitZones[hitPoints + 1][1] = player.tileY;
					exitZones[hitPoints + 1][2] = player.tileX;
					exitZones[hitPoints + 1][3] = player.tileY;
					exitZones[0][0] = 0;
					nextState = 23;
					return true;
				}
				break;
			}
		}

		// Once hitPoints has passed the last zone, this never reports true.
		if(hitPoints < exitZones.length)
		{
			if(player.tileX >= exitZones[hitPoints][0] && player.tileY >= exitZones[hitPoints][1]
				&& player.tileX <= exitZones[hitPoints][2] && player.tileY <= exitZones[hitPoints][3])
			{
				actionPending = true;
				return true;
			}
		}
		
		return false;
	}
}
