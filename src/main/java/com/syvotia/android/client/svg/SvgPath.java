/*
 * Parses SVG path data character by character into absolute coordinates, then blends two parsed
 * paths into an Android Path. The parser keeps a command list with absolute M and C plus every Z,
 * and a parallel point list with one point per M, three per C and none per Z. Other commands only
 * move the current point. interpolatePath walks the first path's commands and mixes its points
 * with the second path's points at the same indices, so both paths need matching point lists.
 */
package com.syvotia.android.client.svg;

import android.graphics.Path;

import java.util.ArrayList;

public class SvgPath
{
	/**
	 * The only value either parse method returns.
	 */
	private static final int ERR_OK 	= 0;
	class Point
	{
		public float x;
		public float y;

		Point(float x_, float y_)
		{
			x = x_;
			y = y_;
		}
	}

	/**
	 * States of the number scanner. SUB_INI holds before the first command letter, when digits and
	 * signs are ignored. SUB_PRE means it is waiting for a number, and SUB_INT means it is inside
	 * one.
	 */
	private static final int SUB_INI = 0;
	private static final int SUB_PRE = 1;
	private static final int SUB_INT = 2;
	private static final int SUB_FRA = 3;

	/**
	 * Current command letter; its first value, 32, is the space character, which no case in
	 * emitNumber matches.
	 */
	private int cmd;
	private int sub;
	/**
	 * Digits are gathered here as an integer, sign holds +1 or -1, and frac is set to 1 at a '.'
	 * and then counts up by one per digit.
	 */
	private float number;
	private float sign;
	private int frac;

	/**
	 * Holds the values collected so far for the current command, up to the six that C needs.
	 */
	private int numCount;
	private float[] numbers = new float[6];

	/**
	 * Current point; relative commands add to it.
	 */
	private float last_x;
	private float last_y;
	private ArrayList<String> mCommands = new ArrayList<String>();
	private ArrayList<Point> mPoint = new ArrayList<Point>();
	/**
	 * Used only when this path is the first argument of interpolatePath.
	 */
	private float mScale;
	
	public SvgPath(String d,float scale)
	{
		mScale = scale;
		numCount = 0;
		last_x = 0;
		last_y = 0;
		cmd = 32;
		sub = SUB_INI;
		for(int i = 0; i< d.length();i++)
		{
			// Each char is widened to int for Path_ParseChar.
			Path_ParseChar(d.charAt(i));
		}
		// The end of the string ends a number as a separator would.
		if (sub == SUB_INT)
		{
			emitNumber();
		}
	}
	
	
	/**
	 * Applies the sign and the decimal shift, stores the value, and once the current command has
	 * all its values, applies the command and resets the count.
	 */
	int emitNumber()
	{
		number *= sign;

		// Worked example for "1.25": the scan leaves number 125 and frac 3; frac drops to 2, so
		// the value is 125 × 10^-2 = 1.25.
		if (frac > 0)
		{
			frac--;
		}

		numbers[numCount++] = number * (float) Math.pow(10, -frac);

		sub = SUB_PRE;
		sign = 1;
		frac = 0;

		switch(cmd)
		{
			case 'M':
			{
				if(numCount==2){
					last_x = numbers[0];
					last_y = numbers[1];
					mCommands.add("M");
					mPoint.add(new Point(last_x,last_y));
					numCount =0;
					// By SVG rules, further pairs after a moveto are linetos, so cmd switches to
					// L, or to l after m; neither is recorded.
					cmd = 'L';
				}
				
				break;
			}
			case 'm':
			{
				if (numCount == 2)
				{
					last_x += numbers[0];
					last_y += numbers[1];
					numCount = 0;
					cmd = 'l';
				}
				break;
			}
			case 'L':
			{
				if(numCount==2){
					last_x = numbers[0];
					last_y = numbers[1];
					numCount = 0;
					cmd = 'L';
				}
				break;
			}
			case 'H':
			{
				if(numCount==1){
					last_x = numbers[0];
					numCount = 0;
				}
				break;
			}
			case 'h':
			{
				if(numCount==1){
					last_x += numbers[0];
					numCount = 0;
				}
				break;
			}
			case 'V':
			{
				if(numCount==1){
					last_y = numbers[0];
					numCount = 0;
				}
				break;
			}
			case 'v':
			{
				if(numCount==1){
					last_y += numbers[0];
					numCount = 0;
				}
				break;
			}

			case 'l':
			{
				if(numCount==2){
					last_x += numbers[0];
					last_y += numbers[1];
					numCount = 0;
					cmd = 'l';
				}
				break;
			}
			case 'z':
			case 'Z':
			{
				numCount = 0;
				break;
			}

			case 'C':
			{
				if (numCount == 6)
				{
					last_x = numbers[4];
					last_y = numbers[5];
					// For "C 1 2 3 4 5 6", the points (1,2), (3,4) and (5,6) are recorded, and the
					// current point becomes (5,6).
					mCommands.add("C");
					mPoint.add(new Point(numbers[0],numbers[1]));
					mPoint.add(new Point(numbers[2],numbers[3]));
					mPoint.add(new Point(numbers[4],numbers[5]));
					numCount = 0;
				}
				break;
			}

			case 'c':
			{
                if (numCount == 6)
                {
                    numbers[0] += last_x;
                    numbers[1] += last_y;
                    numbers[2] += numbers[0];
                    numbers[3] += numbers[1];
                    numbers[4] += numbers[2];
                    numbers[5] += numbers[3];
                    last_x = numbers[4];
                    last_y = numbers[5];
                    numCount = 0;
                }
				break;
			}

			case 'Q':
			{
                if (numCount == 4)
                {
                    last_x = numbers[2];
                    last_y = numbers[3];
                    numCount = 0;
                }
				break;
			}

			case 'q':
			{
                if (numCount == 4)
                {
                    numbers[0] += last_x;
                    numbers[1] += last_y;
                    numbers[2] += numbers[0];
                    numbers[3] += numbers[1];
                    last_x = numbers[2];
                    last_y = numbers[3];
                    numCount = 0;
                }
				break;
			}

			case 'S':
			{
                if (numCount == 4)
                {
                    last_x = numbers[2];
                    last_y = numbers[3];
                    numCount = 0;
                }
				break;
			}

			case 's':
			{
                if (numCount == 4)
                {
                    numbers[0] += last_x;
                    numbers[1] += last_y;
                    numbers[2] += numbers[0];
                    numbers[3] += numbers[1];
                    last_x = numbers[2];
                    last_y = numbers[3];
                    numCount = 0;
                }
				break;
			}

			case 'T':
			case 'A':
			case 'a':
			{

			}
		}

		// A and T consume no values, and t matches no case, so the count would grow past the
		// array; resetting it at six keeps the next write at index 0.
		if (numCount == 6)
		{
			numCount = 0;
		}

		return ERR_OK;
	}
	/**
	 * A number ends at a separator, a sign, a second '.', a command letter or the end of the
	 * string.
	 */
	int Path_ParseChar(int c)
	{
		switch(c)
		{
			case '.':
			{
				// A '.' in a number that already has a fraction starts a new one, so "1.5.5" gives
				// 1.5 and 0.5.
				if (sub == SUB_INT && frac > 0)
				{
					emitNumber();
				}

				frac = 1;
				break;
			}

			case '-':
			{
				if (sub == SUB_INI)
				{
					break;
				}

				// "3-4" gives 3 and then -4: emitNumber resets sign to 1, and the flip makes it
				// -1.
				if (sub == SUB_INT)
				{
					emitNumber();
				}

				sign = -sign;
				break;
			}

			case '+':
			{
				if (sub == SUB_INI)
				{
					break;
				}

				if (sub == SUB_INT)
				{
					emitNumber();
				}

				break;
			}

			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			{
				if (frac > 0)
				{
					frac++;
				}

				switch (sub)
				{
					case SUB_PRE:
					{
						// Only the first digit in SUB_PRE starts a number; digits in SUB_INI reach
						// the empty default branch and are dropped.
						number = c - '0';
						sub = SUB_INT;
						break;
					}

					case SUB_INT:
					{
						number *= 10;
						number += c - '0';
						break;
					}

					default:
					{
					}
				}

				break;
			}

			default:
			{
				switch (c)
				{
					case 'M':
					case 'm':
					case 'L':
					case 'l':
					case 'h':
					case 'H':
					case 'v':
					case 'V':
					case 'Q':
					case 'q':
					case 'S':
					case 's':
					case 'T':
					case 't':
					case 'C':
					case 'c':
					case 'A':
					case 'a':
					case 'Z':
					case 'z':
					{
						// A letter ends any pending number, and then the number state is cleared
						// for the new command.
						if (sub == SUB_INT)
						{
							emitNumber();
						}

						cmd = c;
						// Z takes no numbers, so it is recorded at its letter.
						if (c == 'Z' || c == 'z')
						{
							mCommands.add("Z");
						}
						sub = SUB_PRE;
						number = 0;
						sign = 1;
						frac = 0;
						numCount = 0;
						break;
					}

					default:
					{
						// Spaces, commas and any other characters only end a pending number.
						if (sub == SUB_INT)
						{
							emitNumber();
						}

						break;
					}
				}
			}

		}

		return ERR_OK;
	}
	
	/**
	 * Each point is p0 × (1 − progress) + p1 × progress, times path_0's scale, minus 0.5. For
	 * progress 0.25, x0 0, x1 8 and scale 2, that is 2 × 2 − 0.5 = 3.5. Only path_0's commands and
	 * scale are read.
	 */
	public static Path interpolatePath(final SvgPath path_0, final SvgPath path_1, float progress)
	{
		int i = 0;
		Path path = new Path();
		for(String c : path_0.mCommands)
		{
			switch(c)
			{
				case "M":
				{
					path.moveTo(path_0.mScale * (path_0.mPoint.get(i).x * (1-progress) + path_1.mPoint.get(i).x*progress)-0.5f,
							path_0.mScale * (path_0.mPoint.get(i).y * (1-progress) + path_1.mPoint.get(i).y*progress)-0.5f);
					i++;
					break;
				}
				case "C":
				{
					path.cubicTo(path_0.mScale * (path_0.mPoint.get(i+0).x * (1-progress) + path_1.mPoint.get(i+0).x*progress)-0.5f,
							path_0.mScale *  (path_0.mPoint.get(i+0).y * (1-progress) + path_1.mPoint.get(i+0).y*progress)-0.5f,
							path_0.mScale * (path_0.mPoint.get(i+1).x * (1-progress) + path_1.mPoint.get(i+1).x*progress)-0.5f,
							path_0.mScale * (path_0.mPoint.get(i+1).y * (1-progress) + path_1.mPoint.get(i+1).y*progress)-0.5f,
							path_0.mScale * (path_0.mPoint.get(i+2).x * (1-progress) + path_1.mPoint.get(i+2).x*progress)-0.5f,
							path_0.mScale * (path_0.mPoint.get(i+2).y * (1-progress) + path_1.mPoint.get(i+2).y*progress)-0.5f);
					i+=3;
					break;
				}
				case "Z":
				{
					path.close();
					break;
				}
			}
		}
		return path;
	}
}
