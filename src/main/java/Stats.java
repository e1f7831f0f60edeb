/*
 * Holds a unit's combat numbers behind clamping setters, writes them in a full or hp-only form,
 * and resolves attacks statically. computeEffect runs the hit roll and then damage. Intermediate
 * and final values pass through static fields of Achievements (attackFlags, hitChance, bonus,
 * splashDamage, extraCost), so callers read results there. attackFlags is ORed into and never
 * cleared here, so bits set before the call steer both steps. Per-kind parameters come from
 * Achievements.unitParams, in rows of 10 starting at kind*10.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Stats
{
	public static int version = 1;
	
	public int hp;
	public int maxHp;
	public int accuracy;
	public int power;
	public int speed;
	public int kind;

	
	public Stats()
	{
	}

	public Stats(int healthMax, int acc, int spd, int pow)
	{
		// maxHp must be set before hp, because setHp clamps against maxHp, which is still 0 in a
		// new object.
		setMaxHp(healthMax);
		setHp(healthMax);
		setAccuracy(acc);
		setSpeed(spd);
		setPower(pow);
	}

	public final Stats copy()
	{
		// The constructor re-applies the clamps, then hp and kind are copied directly without the
		// hp clamp.
		Stats copy = new Stats(maxHp, accuracy, speed, power);
		copy.hp = hp;
		copy.kind = kind;
		return copy;
	}

	public final void setHp(int amountHP)
	{
		// With maxHp 120, setHp(150) stores 120 and setHp(-5) stores 0.
		if (amountHP < 0)
		{
			amountHP = 0;
		}
		else if (amountHP > maxHp)
		{
			amountHP = maxHp;
		}

		hp = amountHP;
	}

	public final void setMaxHp(int amountHP)
	{
		if (amountHP < 0)
		{
			amountHP = 0;
		}
		else if (amountHP > 999)
		{
			amountHP = 999;
		}

		maxHp = amountHP;
	}

	public final void setAccuracy(int amount)
	{
		if (amount < 0)
		{
			amount = 0;
		}
		else if (amount > 255)
		{
			amount = 255;
		}

		accuracy = amount;
	}

	public final void setSpeed(int amount)
	{
		if (amount < 0)
		{
			amount = 0;
		}
		else if (amount > 255)
		{
			amount = 255;
		}

		speed = amount;
	}

	public final void setPower(int amount)
	{
		if (amount < 0)
		{
			amount = 0;
		}
		else if (amount > 255)
		{
			amount = 255;
		}

		power = amount;
	}

	// <param name="halve">True to halve stats, false to double them</param>
	public final void scaleStats(boolean halve)
	{
		// Halving needs no clamp, while doubling goes through the setters and caps at 255; 200
		// doubles to 255, not 400.
		if (halve)
		{
			accuracy >>= 1;
			speed >>= 1;
			power >>= 1;
		}
		else
		{
			setAccuracy(accuracy << 1);
			setSpeed(speed << 1);
			setPower(power << 1);
		}
	}

	public final int computeRating()
	{
		// Weighted sum divided by 50 and rounded up. Example: accuracy 10, speed 10, power 10 and
		// maxHp 100 give (100 + 60 + 500 + 49) / 50 = 14.
		return ((accuracy + speed) * 5 + power * 6 + maxHp * 5 + 49) / 50;
	}

	public final void readFrom(DataInputStream stream, boolean fullRead) throws IOException
	{
		// Must mirror writeTo's order: speed, power, accuracy, kind, maxHp, then hp. That is 7
		// bytes in full or 2 for hp only, and the values are assigned without clamping.
		if (fullRead)
		{
			speed = stream.readUnsignedByte();
			power = stream.readUnsignedByte();
			accuracy = stream.readUnsignedByte();
			kind = stream.readByte();
			maxHp = stream.readShort();
		}

		hp = stream.readShort();
	}

	public final void writeTo(DataOutputStream stream, boolean fullWrite) throws IOException
	{
		if (fullWrite)
		{
			stream.writeByte(speed);
			stream.writeByte(power);
			stream.writeByte(accuracy);
			// writeByte keeps the low 8 bits; kind comes back signed through readByte, while the
			// other three come back unsigned.
			stream.writeByte(kind);
			stream.writeShort(maxHp);
		}

		stream.writeShort(hp);
	}

	// attacker = self
	// defender = other
	public static final void computeEffect(Stats attacker, Stats defender, boolean attackerPlayer, int distance, int moveMode)
	{
		// Cleared first so that a miss leaves 0 here.
		Achievements.splashDamage = 0;
		int hitFlags;

		if (((hitFlags = computeHitFlags(attacker, defender, attackerPlayer, distance)) & (0x1 | 0x2)) == 0)
		{
			return;
		}

		int damage;

		if ((damage = computeDamage(attacker, defender, attackerPlayer, moveMode)) == 0)
		{
			// Bit 0x80 marks a hit that dealt exactly zero; a negative result does not set it.
			hitFlags |= 0x80;
		}

		Achievements.attackFlags = hitFlags;
		Achievements.splashDamage = damage;
	}

	private static int computeHitFlags(Stats attacker, Stats defender, boolean attackerPlayer, int distance)
	{
		int off = attacker.kind * 10;
		int rangeIndex = 0;

		// check range
		int missRange;

		// missRange counts how many range steps rangeIndex lies outside the window [param 2, param
		// 3]. With 1..3 and rangeIndex 5 it is 2.
		if ((rangeIndex = Achievements.getRangeIndex(distance)) < Achievements.unitParams[off + 2])
		{
			missRange = Achievements.unitParams[off + 2] - rangeIndex;
		}
		else if (rangeIndex > Achievements.unitParams[off + 3])
		{
			missRange = rangeIndex - Achievements.unitParams[off + 3];
		}
		else
		{
			missRange = 0;
		}

		if ((Achievements.attackFlags & (0x8)) != 0)
		{
			missRange = 0;
		}
		else
		{
			// For a one-step window, or when flag 0x20 is set, any distance outside the window
			// sets 0x200 and returns with no hit roll.
			if (Achievements.unitParams[off + 2] == Achievements.unitParams[off + 3] || (Achievements.attackFlags & (0x20)) != 0)
			{
				if (missRange > 0)
				{
					Achievements.attackFlags |= (0x200);
					return Achievements.attackFlags;
				}
			}
		}

		// Example: a base of 150, power 20 (+60), defender accuracy 22 (-40) and missRange 1 (-64)
		// give 106.
		Achievements.hitChance = Achievements.getUnitAnimFrame(attacker.kind);
		Achievements.hitChance += 6 * (attacker.power - 10);
		Achievements.hitChance -= 4 * (defender.accuracy - 12);

		// The mask 0xc selects kinds 2 and 3.
		if ((1 << attacker.kind & 0xc) != 0)
		{
			if (distance > Achievements.rangeSteps[1])
			{
				Achievements.hitChance -= 38;
			}
		}

		Achievements.hitChance -= 64 * missRange;

		if (Achievements.hitChance < 1)
		{
			Achievements.hitChance = 1;
		}


		// Bonus is the threshold for the second roll. It is zero for a player attacker outside
		// game mode 4, or for kind 1. Otherwise power 30 and defender accuracy 20 give 60 - 30 =
		// 30, floored at 1.
		if ((attackerPlayer && (GameWorld.gameMode != 4)) || attacker.kind == 1)
		{
			Achievements.bonus = 0;
		}
		else
		{
			Achievements.bonus = 6 * (attacker.power - 20);
			Achievements.bonus -= 3 * (defender.accuracy - 10);

			if (Achievements.bonus < 1)
			{
				Achievements.bonus = 1;
			}
		}


		short rand = App.randomByte();
		boolean hit = false;

		// check if hit
		if ((((0 != (Achievements.attackFlags & (0x800)) && (attackerPlayer || Player.statusCounts[13] <= 0) && (rangeIndex <= 1)) || rand <= Achievements.hitChance || attacker.kind == 33)))
		{
			hit = true;
		}

		// miss
		if (!hit)
		{
			if (rangeIndex == 1)
			{
				Player.hitCount++;
			}

			return Achievements.attackFlags;
		}

		rand = App.randomByte();

		// crit hit
		if (rand < Achievements.bonus)
		{
			Achievements.attackFlags |= (0x2);
		}
		else
		{
			Achievements.attackFlags |= (0x1);
		}

		return Achievements.attackFlags;
	}

	// attacker = self
	// defender = other
	// hitFlags: 1 = hit, 2 = critical hit
	public static final int computeDamage(Stats attacker, Stats defender, boolean usePlayerStats, int moveMode)
	{
		int off = attacker.kind * 10;
		// Param 0 is the low damage and param 1 the high. Mode 4 cuts the low value by a quarter,
		// so 40 becomes 30.
		int baseDamage = Achievements.unitParams[off + 0];

		if (GameWorld.gameMode == 4)
		{
			baseDamage -= baseDamage >> 2;
		}

		int damage = baseDamage;
		int spread = Achievements.unitParams[off + 1];

		if ((Achievements.attackFlags & 0x2) != 0)
		{
			// A critical uses twice param 1 and ignores the low value. Otherwise the roll modulo
			// the gap is added; a gap of 6 adds 0 to 5 for a non-negative roll.
			damage = spread * 2;
		}
		else if (spread != baseDamage)
		{
			damage += (App.randomByte() % (spread - baseDamage));
		}

		if ((Achievements.attackFlags & (0x10)) == 0)
		{
			// speed bonus
			if (attacker.speed > 20)
			{
				// Half the speed above 20 is added, so speed 30 adds 5. Flag 0x10 turns this off.
				damage += (attacker.speed - 20) / 2;
			}
		}

		if ((Achievements.attackFlags & (0x800)) != 0)
		{
			if ((1 << attacker.kind & 0xc) != 0 && ((App.randomByte() & 0x1) == 0))
			{
				damage += spread << 1;
			}
			else
			{
				damage += spread;
			}
		}


		// 256 = x1, 0 = no damage
		int modifier;

		// A zero modifier returns before any other adjustment, and computeEffect then flags the
		// hit with 0x80.
		if ((modifier = computeModifier(attacker.kind, defender, moveMode)) == 0)
		{
			return 0;
		}

		if ((Achievements.attackFlags & (0x2)) != 0)
		{
			if (attacker.power > 25)
			{
				// A critical with power 30 adds 12*5/5 = 12 to the modifier.
				modifier = modifier + (12 * (attacker.power - 25)) / 5;
			}
		}


		// get final damage
		damage = (damage << 8) * modifier >> 16;

		if (damage < 0)
		{
			Achievements.splashDamage = damage;
			return damage;
		}

		if (damage < 1)
		{
			damage = 1;
		}

		// Accuracy 40 gives a defence of 5; anything at 23 or below gives 0.
		int def = (defender.accuracy - 20) / 4;

		if (def < 0)
		{
			def = 0;
		}

		int slot = 0;

		if (usePlayerStats && Player.armourPoints > 0)
		{
			slot = Player.findSlotValue(Player.getSlotIndex(), 0);

			// When the slot index is 2, the slot value is halved against kinds 18, 23, 26, 27 and
			// 29, or when flag 0x100 is set. extraCost records whether the slot value was added at
			// all.
			if (Player.getSlotIndex() == 2)
			{
				if (attacker.kind == 18 ||
					attacker.kind == 23 ||
					attacker.kind == 26 ||
					attacker.kind == 27 ||
					attacker.kind == 29 ||
					(Achievements.attackFlags & (0x100)) != 0)
				{
					slot >>= 1;
				}
			}

			def += slot;
			Achievements.extraCost = 1;
		}
		else
		{
			Achievements.extraCost = 0;
		}

		// defense absorbs part of the damage
		int absorbed = (def * Achievements.getUnitCost(attacker.kind)) >> 8;
		int reduction = (damage > absorbed ? absorbed : damage);

		if ((damage -= reduction) < 0)
		{
			damage = 0;
		}

		if (damage > 999)
		{
			damage = 999;
		}

		Achievements.splashDamage = damage;
		return damage;
	}


	// <param name="moveMode">Selects which modifier table applies to the attacking kind</param>
	private static int computeModifier(int defenderKind, Stats target, int moveMode)
	{
		// computeDamage passes the attacker's kind here. Mask 0x60 matches kinds 5 and 6, and 0xc
		// matches kinds 2 and 3. Some branches test Player.playerStats.kind instead. Any moveMode
		// not listed keeps 100.
		int magicType = 1 << defenderKind;

		// percentage, scaled on return so that 100 becomes 256
		int mod = 100;

		if ((Achievements.attackFlags & (0x100)) != 0)
		{
			// Flag 0x100 overrides the requested mode with table 4.
			moveMode = 4;
		}

		switch (moveMode)
		{
			case 0:
				if ((magicType & 0x60) != 0)
				{
					mod = 130;
				}

				break;


			case 1:
				if (defenderKind == 9 || defenderKind == 3)
				{
					mod = 150;
				}

				break;


			case 2:
				if (defenderKind == 7)
				{
					mod = 125;
				}
				else if (defenderKind == 0 || (magicType & 0x60) != 0)
				{
					mod = 110;
				}
				else if (defenderKind == 1 || defenderKind == 2)
				{
					mod = 75;
				}

				break;


			case 3:
			case 15:
				if (defenderKind == 7 || defenderKind == 0)
				{
					mod = 125;
				}
				else if ((magicType & 0x60) != 0)
				{
					mod = 110;
				}
				else if (defenderKind == 1)
				{
					mod = 50;
				}

				break;


			case 4:
				if (defenderKind == 0)
				{
					mod = 120;
				}
				else if ((magicType & 0xc) != 0)
				{
					mod = 50;
				}
				else if (defenderKind == 1)
				{
					mod = 30;
				}
				else if ((magicType & 0x60) != 0)
				{
					mod = 80;
				}
				else if (defenderKind == 10 || defenderKind == 9)
				{
					mod = 0;
				}

				break;


			case 5:
				if (defenderKind == 7 || defenderKind == 9)
				{
					mod = 125;
				}
				else if (defenderKind == 0)
				{
					mod = 60;
				}

				break;


			case 6:
				if (defenderKind == 7)
				{
					mod = 150;
				}
				else if ((magicType & 0x60) != 0)
				{
					mod = 125;
				}
				else if ((1 << Player.playerStats.kind & 0xc) != 0)
				{
					mod = 70;
				}
				else if (defenderKind == 1)
				{
					mod = 50;
				}

				break;


			case 7:
			case 12:
				if (defenderKind == 0 || (magicType & 0x60) != 0)
				{
					mod = 150;
				}
				else if (defenderKind == 3 || defenderKind == 10 || defenderKind == 9)
				{
					mod = 75;
				}

				break;


			case 8:
				if (defenderKind == 9)
				{
					mod = 0;
				}
				else if ((magicType & 0x60) != 0)
				{
					mod = 50;
				}
				else if ((1 << Player.playerStats.kind & 0xc) != 0)
				{
					mod = 75;
				}
				else if (defenderKind == 1)
				{
					mod = 150;
				}

				break;


			case 9:
				if (defenderKind == 7)
				{
					mod = 130;
				}
				else if ((magicType & 0x60) != 0)
				{
					mod = 120;
				}
				else if (defenderKind == 9)
				{
					mod = 0;
				}
				else if (defenderKind == 1 || (1 << Player.playerStats.kind & 0xc) != 0)
				{
					mod = 50;
				}
				else if (defenderKind == 0)
				{
					mod = 25;
				}

				break;
		}
		
		// Game mode 4 removes every boost above 100 but keeps reductions.
		if (GameWorld.gameMode == 4 && mod > 100)
		{
			mod = 100;
		}

		// Converts a percentage to the 256-based scale: 100 gives 256, 130 gives 332, 50 gives 128
		// and 0 gives 0.
		return (mod << 16) / 25600;
	}
}
