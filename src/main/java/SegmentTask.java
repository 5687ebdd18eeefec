/**
 * Looks for four elongated dark strokes closing a quadrilateral in the VideoCanvas snapshot. It
 * tries each threshold percentage from AppState.thresholds in turn and hands the first match to
 * AppState.readCode.
 */
final class SegmentTask implements Runnable
{
	/**
	 * The canvas argument is not kept; run reads the snapshot and its size from VideoCanvas static
	 * fields.
	 */
	SegmentTask(VideoCanvas canvas)
	{
	}

	/**
	 * Turns the snapshot into normalised luminance (a 63-pixel box blur in each direction, then a
	 * divide by that local mean). For each threshold percentage it then makes a dark/bright
	 * bitmap, labels the dark regions and keeps the long, thin ones as strokes. It then searches
	 * for four strokes that join end to end in a closed loop. The first loop AppState.readCode
	 * accepts ends the method at once. If none is accepted, a status is reported.
	 */
	public final void run()
	{
		// The threshold loop checks this flag before each percentage, so clearing it during the
		// search stops any further percentages from being tried.
		AppState.running = true;

		try
		{
			// The pixels are read row by row as packed RGB ints, with red in bits 16-23, green in
			// 8-15 and blue in 0-7. There are width*height of them.
			int[] pixels = VideoCanvas.pixels;
			int width = VideoCanvas.snapWidth;
			int height = VideoCanvas.snapHeight;

			int job = MainCanvas.job;
			// The job is copied here; the final test before readCode compares against this copy,
			// and readCode is skipped unless it is still 0.
			AppState.currentJob = job;
			switch (job)
			{
			// Job 0 is the only job that does work; any other value falls through to default and
			// returns.
			case 0:
			{
				AppState.minDist = 12;
				// These are the percentages used for snapshots; the block below swaps in
				// liveThresholds when mode is 1.
				AppState.thresholds = AppState.snapshotThresholds;

				// Luminance of every pixel, stored as a signed byte
				byte[] luma = new byte[pixels.length];
				for (int i = 0; i < pixels.length; i++)
				{
					// The weights 38+76+14 add up to 128, so the shift by 7 gives 0..255. The XOR
					// with 0x80 stores the value minus 128 in a signed byte, and every reader adds
					// 128 back. White 255,255,255 gives 32640>>7=255, stored as 127; black is
					// stored as -128, which reads back as 0.
					luma[i] = (byte) (38 * ((pixels[i] & 0xff0000) >> 16) + 76 * ((pixels[i] & 0xff00) >> 8)
							+ 14 * (pixels[i] & 0xff) >> 7 ^ 0x80);
				}

				// The horizontal pass reads this copy, and the vertical pass later overwrites it
				// with the final blurred means.
				byte[] blurred = new byte[luma.length];
				System.arraycopy(luma, 0, blurred, 0, luma.length);
				int lastX = width - 1;
				int lastY = height - 1;
				byte[] rowBlur = new byte[width * height];
				// Edge-clamped indices of the sample entering and leaving the window. The array is
				// sized to the longer side so both passes can reuse it, and each pass fills it
				// only on its first row or column.
				int[] upper = new int[width > height ? width : height];
				int[] lower = new int[width > height ? width : height];

				// Turns the sum of a 63 sample window back into a byte
				byte[] divide = new byte[16128];
				for (int i = 0; i < 16128; i++)
				{
					divide[i] = (byte) (i / 63 ^ 0x80);
				}

				// Horizontal box blur
				int pos = 0;
				// pos and rowStart are equal at the start of each row, so pos+offset in the
				// start-up loop indexes within the current row.
				int rowStart = 0;
				for (int y = 0; y < height; y++)
				{
					int sum = 0;
					// The starting window is centred on x=0. Negative k is clamped to column 0, so
					// the first pixel is counted 32 times, and k above lastX is clamped to lastX.
					for (int k = -31; k <= 31; k++)
					{
						int offset = k > 0 ? k : 0;
						sum += blurred[pos + (lastX < offset ? lastX : offset)] + 128;
					}
					for (int x = 0; x < width; x++)
					{
						rowBlur[pos] = divide[sum];
						// Entering and leaving columns are the same for every row, so the tables
						// are filled once, on row 0. upper[x]=min(x+32,lastX) is added and
						// lower[x]=max(x-31,0) removed, which slides the window from [x-31,x+31]
						// to [x-30,x+32].
						if (y == 0)
						{
							int right = x + 31 + 1;
							upper[x] = right < lastX ? right : lastX;
							int left = x - 31;
							lower[x] = left > 0 ? left : 0;
						}
						// The two +128 terms cancel; they keep each sample in the 0..255 range of
						// the divide table.
						sum += blurred[rowStart + upper[x]] + 128 - (blurred[rowStart + lower[x]] + 128);
						pos++;
					}
					rowStart += width;
				}

				// Vertical box blur
				for (int x = 0; x < width; x++)
				{
					int sum = 0;
					// The vertical window starts 31 rows above row 0, and negative offsets are
					// clamped to row 0, so the top pixel is counted 32 times.
					int offset = -31 * width;
					for (int k = -31; k <= 31; k++)
					{
						pos = (0 > offset ? 0 : offset) + x;
						sum += rowBlur[pos] + 128;
						offset += width;
					}
					pos = x;
					for (int y = 0; y < height; y++)
					{
						blurred[pos] = divide[sum];
						// The tables are refilled as row offsets (already multiplied by width) for
						// the vertical pass. The horizontal pass is finished with them by now.
						if (x == 0)
						{
							int below = y + 31 + 1;
							upper[y] = (below < lastY ? below : lastY) * width;
							int above = y - 31;
							lower[y] = (above > 0 ? above : 0) * width;
						}
						// The +128 terms are left out here because they would cancel.
						sum += rowBlur[x + upper[y]] - rowBlur[x + lower[y]];
						pos += width;
					}
				}

				// Divide each pixel by its local mean
				for (int i = 0; i < luma.length; i++)
				{
					// The ratio is value*32/mean, capped at 255, so a pixel equal to its local
					// mean becomes 32. For example, value 100 with mean 200 gives 16, and a zero
					// mean gives 0 instead of dividing by zero.
					int value = luma[i] + 128;
					int mean = blurred[i] + 128;
					int ratio;
					if (mean == 0)
					{
						ratio = 0;
					}
					else
					{
						ratio = (value << 5) / mean;
					}
					if (ratio > 255)
					{
						ratio = 255;
					}
					luma[i] = (byte) (ratio ^ 0x80);
				}

				if (MainCanvas.mode == 1)
				{
					AppState.thresholds = AppState.liveThresholds;
				}
				System.gc();
				// bitmap[y][x] is true when the pixel is at or above the threshold (bright) and
				// false when it is dark.
				boolean[][] bitmap = new boolean[height][width];

				thresholds:
				for (int t = 0; t < AppState.thresholds.length; t++)
				{
					if (AppState.running)
					{
						// mean holds a decaying sum that tends toward window times the recent
						// average. It starts at half of 255*window. The test value <
						// mean*percent/scale is the same as value < average*percent/100. With
						// width 640 and percent 85: window 3840, mean 489600, scale 384000, so the
						// first threshold is 108.
						int percent = AppState.thresholds[t];
						int window = 6 * width;
						int decay = window - 1;
						int total = width * height;
						int mean = 255 * window / 2;
						int scale = 100 * window;
						if (luma[0] + 128 < mean * percent / scale)
						{
							bitmap[0][0] = false;
						}
						else
						{
							bitmap[0][0] = true;
						}
						// Pixel 0 was set above, so the walk starts at row 0, column 1.
						int row = 0;
						int col = 1;
						int rowEnd = width;
						// Adaptive threshold, walking the rows alternately left to right and right to left
						for (int i = 1; i < total; i++)
						{
							// Even rows are read left to right and odd rows right to left. Each
							// sample is then next to the one before it, so the running mean
							// carries over row ends without a jump. On odd rows,
							// luma[rowEnd-col-1] is column lastX-col.
							if ((row & 1) == 0)
							{
								int value = luma[i] + 128;
								mean = value + mean * decay / window;
								if (value < mean * percent / scale)
								{
									bitmap[row][col] = false;
								}
								else
								{
									bitmap[row][col] = true;
								}
							}
							else
							{
								int value = luma[rowEnd - col - 1] + 128;
								mean = value + mean * decay / window;
								if (value < mean * percent / scale)
								{
									bitmap[row][lastX - col] = false;
								}
								else
								{
									bitmap[row][lastX - col] = true;
								}
							}
							// rowEnd stays one past the last index of the current row, which the
							// reverse read on odd rows depends on.
							if (++col == width)
							{
								col = 0;
								row++;
								rowEnd = (row + 1) * width;
							}
						}

						// An exception anywhere in labelling or matching is caught below and
						// ignored, and the loop moves on to the next percentage.
						try
						{
							int rows = bitmap.length;
							int cols = bitmap[0].length;
							// Label values: -1 for bright or border pixels, 0 for dark pixels not
							// yet labelled, and 2 upward for each filled region.
							short[][] labels = new short[rows][cols];
							int nextLabel = 2;
							int lastRow = rows - 1;
							int lastCol = cols - 1;

							// Forcing the frame to -1 means no region touches the border, so the
							// 4-neighbour checks at y±1 and x±1 below stay inside the array.
							for (int i = 0; i < rows; i++)
							{
								labels[i][0] = -1;
							}
							for (int i = 0; i < cols; i++)
							{
								labels[0][i] = -1;
							}
							for (int i = 0; i < rows; i++)
							{
								labels[i][lastCol] = -1;
							}
							for (int i = 0; i < cols; i++)
							{
								labels[lastRow][i] = -1;
							}
							int maxLabels = AppState.limit / 10;

							for (int y = 1; y < lastRow; y++)
							{
								for (int x = 1; x < lastCol; x++)
								{
									labels[y][x] = bitmap[y][x] ? (short) -1 : (short) 0;
								}
							}

							// Give every dark region its own label
							for (int y = 0; y < rows; y++)
							{
								for (int x = 0; x < cols; x++)
								{
									if (labels[y][x] == 0)
									{
										AppState.fillDepth = 0;
										// fillDepth is reset before each fill. The post-increment
										// gives the first region label 2.
										AppState.floodFill(labels, y, x, nextLabel++);
										// If there are too many regions, this percentage is
										// dropped and the next one is tried.
										if (nextLabel > maxLabels)
										{
											continue thresholds;
										}
									}
								}
							}

							// Statistics are indexed by label-1, so the ids used are
							// 1..nextLabel-2. Slot 0 keeps area 0 and is skipped later.
							int[] extent = new int[nextLabel];
							int[] sumX = new int[nextLabel];
							int[] sumY = new int[nextLabel];
							int[] area = new int[nextLabel];
							int[] edge = new int[nextLabel];
							int[] leftX = new int[nextLabel];
							int[] leftY = new int[nextLabel];
							int[] topX = new int[nextLabel];
							int[] topY = new int[nextLabel];
							int[] rightX = new int[nextLabel];
							int[] rightY = new int[nextLabel];
							int[] bottomX = new int[nextLabel];
							int[] bottomY = new int[nextLabel];
							int[] thickness = new int[nextLabel];
							int[] candidates = new int[nextLabel];
							// The left and top extremes are found by minimum, so they start at
							// AppState.limit. The right and bottom extremes are found by maximum
							// and start at 0.
							for (int i = 0; i < nextLabel; i++)
							{
								leftX[i] = AppState.limit;
								leftY[i] = AppState.limit;
								topX[i] = AppState.limit;
								topY[i] = AppState.limit;
							}

							for (int y = 1; y < lastRow; y++)
							{
								for (int x = 1; x < lastCol; x++)
								{
									if (labels[y][x] > 1)
									{
										int id = labels[y][x] - 1;
										area[id]++;
										sumX[id] += x;
										sumY[id] += y;
										// Ties are broken to pick one point per extreme: leftmost
										// then topmost, rightmost then lowest, topmost then
										// leftmost, bottommost then rightmost.
										if (x < leftX[id] || x == leftX[id] && y < leftY[id])
										{
											leftX[id] = x;
											leftY[id] = y;
										}
										if (x > rightX[id] || x == rightX[id] && y > rightY[id])
										{
											rightX[id] = x;
											rightY[id] = y;
										}
										if (y < topY[id] || y == topY[id] && x < topX[id])
										{
											topX[id] = x;
											topY[id] = y;
										}
										if (y > bottomY[id] || y == bottomY[id] && x > bottomX[id])
										{
											bottomX[id] = x;
											bottomY[id] = y;
										}
										// A pixel counts as edge when any 4-neighbour has a
										// different label, so edge[id] is the region's boundary
										// length in pixels.
										if (labels[y][x] != labels[y - 1][x]
												|| labels[y][x] != labels[y + 1][x]
												|| labels[y][x] != labels[y][x - 1]
												|| labels[y][x] != labels[y][x + 1])
										{
											edge[id]++;
										}
									}
								}
							}

							int candidateCount = 0;
							int[] spans = new int[4];
							for (int id = 0; id < nextLabel; id++)
							{
								if (area[id] > 0)
								{
									// The centroid is rounded down by integer division. The spans
									// below measure the label found at that pixel, which is the
									// region's own label only when the centroid lies on the
									// region.
									sumX[id] /= area[id];
									sumY[id] /= area[id];
									int cx = sumX[id];
									int cy = sumY[id];
									int own = labels[cy][cx];

									// Extent of the region through its centre in four directions
									int from = 0;
									int to = 0;
									boolean searching = true;
									// The span is the distance from the first to the last matching
									// pixel on the centroid row, gaps included. With only one
									// match, to stays 0, the span is zero or negative, and the
									// thickness>0 test later drops the region.
									for (int x = 0; x < cols; x++)
									{
										if (labels[cy][x] == own)
										{
											if (searching)
											{
												from = x;
												searching = false;
											}
											else
											{
												to = x;
											}
										}
									}
									spans[0] = to - from;

									from = 0;
									to = 0;
									searching = true;
									for (int y = 0; y < rows; y++)
									{
										if (labels[y][cx] == own)
										{
											if (searching)
											{
												from = y;
												searching = false;
											}
											else
											{
												to = y;
											}
										}
									}
									spans[1] = to - from;

									from = 0;
									to = 0;
									// This takes the farthest matching diagonal step up-left
									// (from) and down-right (to) of the centroid. 142/100 turns
									// diagonal steps into pixel length, so 10 steps give 14.
									for (int d = 1; cx - d > 0 && cy - d > 0; d++)
									{
										if (labels[cy - d][cx - d] == own)
										{
											from = d;
										}
									}
									for (int d = 1; cx + d < cols - 1 && cy + d < rows - 1; d++)
									{
										if (labels[cy + d][cx + d] == own)
										{
											to = d;
										}
									}
									spans[2] = 142 * (to + from) / 100;

									from = 0;
									to = 0;
									for (int d = 1; cx + d < cols - 1 && cy - d > 0; d++)
									{
										if (labels[cy - d][cx + d] == own)
										{
											from = d;
										}
									}
									for (int d = 1; cx - d > 0 && cy + d < rows - 1; d++)
									{
										if (labels[cy + d][cx - d] == own)
										{
											to = d;
										}
									}
									spans[3] = 142 * (to + from) / 100;

									// Thickness is the smallest of the four spans, which for a
									// stroke is roughly its width.
									thickness[id] = spans[0];
									for (int k = 1; k < 4; k++)
									{
										if (spans[k] < thickness[id])
										{
											thickness[id] = spans[k];
										}
									}

									int dx1 = topX[id] - bottomX[id];
									int dy1 = topY[id] - bottomY[id];
									int dx2 = rightX[id] - leftX[id];
									int dy2 = rightY[id] - leftY[id];
									int vertical = dx1 * dx1 + dy1 * dy1;
									int horizontal = dx2 * dx2 + dy2 * dy2;
									// Extent is the length of the longer chord, top-bottom or
									// left-right. If left-right is longer, the points are swapped
									// so top and bottom always hold the ends of the long axis,
									// which are the only ends used for matching. A bar from
									// (10,50) to (90,52) gets extent isqrt(6404)=80, and its left
									// and right points become its ends.
									if (vertical > horizontal)
									{
										extent[id] = AppState.isqrt(vertical);
									}
									else
									{
										extent[id] = AppState.isqrt(horizontal);
										// Keep the ends of the longer axis in top and bottom
										int oldTopX = topX[id];
										int oldTopY = topY[id];
										int oldBottomX = bottomX[id];
										int oldBottomY = bottomY[id];
										topX[id] = leftX[id];
										topY[id] = leftY[id];
										bottomX[id] = rightX[id];
										bottomY[id] = rightY[id];
										leftX[id] = oldTopX;
										leftY[id] = oldTopY;
										rightX[id] = oldBottomX;
										rightY[id] = oldBottomY;
									}

									// minArea is 3*minSize-16 and maxArea is cell²*(maxSize+4).
									// With minSize 10, maxSize 20 and a 480x640 frame: minArea 14,
									// cell 34, maxArea 27744.
									int minArea = 4 * (AppState.minSize - 4) - AppState.minSize;
									int cell = (rows < cols ? rows : cols) / (AppState.minSize + 4);
									int maxArea = cell * cell * (AppState.maxSize + 4);
									if (area[id] > minArea && area[id] < maxArea)
									{
										// Outline is extent times boundary length over area;
										// extent 60, edge 130 and area 300 give 26. With minSize
										// 10 and maxSize 20 it must fall between 3 and 73. Aspect
										// is extent/thickness in whole numbers and must be 3..499.
										int outline = extent[id] * edge[id] / area[id];
										int minOutline = 2 * (AppState.minSize - 4 + 1) * 25 / 100;
										int maxOutline = 2 * (AppState.maxSize + 3) * 160 / 100;
										if (thickness[id] > 0)
										{
											int aspect = extent[id] / thickness[id];
											if (outline > minOutline && outline < maxOutline && aspect > 2
													&& aspect < 500)
											{
												candidates[candidateCount] = id;
												candidateCount++;
											}
										}
									}
								}
							}

							// Fewer than four strokes cannot close a quadrilateral, and the cap of
							// 100 limits the four nested searches below.
							if (candidateCount >= 4 && candidateCount <= 100)
							{
								int tolerance = 0;
								// ends[i] holds the top and bottom points {x1,y1,x2,y2} of
								// candidate i. picked holds candidate positions, not region ids.
								int[][] ends = new int[candidateCount][4];
								// Each quad row is one side as {startX,startY,endX,endY}. The pair
								// search fills sides 0 and 3, then the third stroke fills 2 and
								// the fourth fills 1.
								int[][] quad = new int[4][4];
								int[] picked = new int[4];
								for (int i = 0; i < candidateCount; i++)
								{
									ends[i][0] = topX[candidates[i]];
									ends[i][1] = topY[candidates[i]];
									ends[i][2] = bottomX[candidates[i]];
									ends[i][3] = bottomY[candidates[i]];
								}
								int reach = 1;

								// reach is the squared distance under which two ends count as
								// meeting: closer than 5, 12, 14 or 24 pixels. Any other
								// resolution keeps reach 1 and tolerance 0. Then only identical
								// ends pair, and no stroke can pass the alignment tests, because
								// cross² < 0 never holds.
								switch (MainCanvas.resolution)
								{
								case 0:
									tolerance = 1;
									reach = 25;
									break;
								case 1:
									tolerance = 2;
									reach = 144;
									break;
								case 2:
									tolerance = 2;
									reach = 196;
									break;
								case 3:
									tolerance = 3;
									reach = 576;
									break;
								default:
									break;
								}

								// cross² < slack²*length² is the same as perpendicular distance
								// from the line < slack. With tolerance 2, a point must lie within
								// 8 pixels of the line.
								int slack = tolerance << 2;
								int slack2 = slack * slack;
								boolean decoded = false;
								for (int first = 0; first < candidateCount; first++)
								{
									pairs:
									for (int second = 0; second < candidateCount; second++)
									{
										// Two strokes whose ends meet form one corner
										boolean paired = false;
										// Each unordered pair is tried once. The four tests check
										// top-top, top-bottom, bottom-top and bottom-bottom, and
										// the first that meets wins. In every case quad[0], the
										// stroke with the larger extent (the second on a tie),
										// ends at the shared corner, and quad[3] starts there.
										if (second > first)
										{
											boolean firstBigger = extent[candidates[first]] > extent[candidates[second]];
											if ((ends[first][0] - ends[second][0]) * (ends[first][0] - ends[second][0])
													+ (ends[first][1] - ends[second][1])
													* (ends[first][1] - ends[second][1]) < reach)
											{
												paired = true;
												if (firstBigger)
												{
													quad[0][0] = ends[first][2];
													quad[0][1] = ends[first][3];
													quad[0][2] = ends[first][0];
													quad[0][3] = ends[first][1];
													quad[3][0] = ends[second][0];
													quad[3][1] = ends[second][1];
													quad[3][2] = ends[second][2];
													quad[3][3] = ends[second][3];
													picked[0] = first;
													picked[3] = second;
												}
												else
												{
													quad[0][0] = ends[second][2];
													quad[0][1] = ends[second][3];
													quad[0][2] = ends[second][0];
													quad[0][3] = ends[second][1];
													quad[3][0] = ends[first][0];
													quad[3][1] = ends[first][1];
													quad[3][2] = ends[first][2];
													quad[3][3] = ends[first][3];
													picked[0] = second;
													picked[3] = first;
												}
											}
											else if ((ends[first][0] - ends[second][2]) * (ends[first][0] - ends[second][2])
													+ (ends[first][1] - ends[second][3])
													* (ends[first][1] - ends[second][3]) < reach)
											{
												paired = true;
												if (firstBigger)
												{
													quad[0][0] = ends[first][2];
													quad[0][1] = ends[first][3];
													quad[0][2] = ends[first][0];
													quad[0][3] = ends[first][1];
													quad[3][0] = ends[second][2];
													quad[3][1] = ends[second][3];
													quad[3][2] = ends[second][0];
													quad[3][3] = ends[second][1];
													picked[0] = first;
													picked[3] = second;
												}
												else
												{
													quad[0][0] = ends[second][0];
													quad[0][1] = ends[second][1];
													quad[0][2] = ends[second][2];
													quad[0][3] = ends[second][3];
													quad[3][0] = ends[first][0];
													quad[3][1] = ends[first][1];
													quad[3][2] = ends[first][2];
													quad[3][3] = ends[first][3];
													picked[0] = second;
													picked[3] = first;
												}
											}
											else if ((ends[first][2] - ends[second][0]) * (ends[first][2] - ends[second][0])
													+ (ends[first][3] - ends[second][1])
													* (ends[first][3] - ends[second][1]) < reach)
											{
												paired = true;
												if (firstBigger)
												{
													quad[0][0] = ends[first][0];
													quad[0][1] = ends[first][1];
													quad[0][2] = ends[first][2];
													quad[0][3] = ends[first][3];
													quad[3][0] = ends[second][0];
													quad[3][1] = ends[second][1];
													quad[3][2] = ends[second][2];
													quad[3][3] = ends[second][3];
													picked[0] = first;
													picked[3] = second;
												}
												else
												{
													quad[0][0] = ends[second][2];
													quad[0][1] = ends[second][3];
													quad[0][2] = ends[second][0];
													quad[0][3] = ends[second][1];
													quad[3][0] = ends[first][2];
													quad[3][1] = ends[first][3];
													quad[3][2] = ends[first][0];
													quad[3][3] = ends[first][1];
													picked[0] = second;
													picked[3] = first;
												}
											}
											else if ((ends[first][2] - ends[second][2]) * (ends[first][2] - ends[second][2])
													+ (ends[first][3] - ends[second][3])
													* (ends[first][3] - ends[second][3]) < reach)
											{
												paired = true;
												if (firstBigger)
												{
													quad[0][0] = ends[first][0];
													quad[0][1] = ends[first][1];
													quad[0][2] = ends[first][2];
													quad[0][3] = ends[first][3];
													quad[3][0] = ends[second][2];
													quad[3][1] = ends[second][3];
													quad[3][2] = ends[second][0];
													quad[3][3] = ends[second][1];
													picked[0] = first;
													picked[3] = second;
												}
												else
												{
													quad[0][0] = ends[second][0];
													quad[0][1] = ends[second][1];
													quad[0][2] = ends[second][2];
													quad[0][3] = ends[second][3];
													quad[3][0] = ends[first][2];
													quad[3][1] = ends[first][3];
													quad[3][2] = ends[first][0];
													quad[3][3] = ends[first][1];
													picked[0] = second;
													picked[3] = first;
												}
											}
										}

										// quad is reused from earlier iterations, so paired is
										// what shows that sides 0 and 3 were set for this pair.
										if (paired && quad[0][0] != 0 && quad[0][1] != 0)
										{
											// Candidates already used as sides 0 and 3 are
											// skipped.
											for (int third = 0; third < candidateCount; third++)
											{
												// A third stroke continuing the line of the second one
												boolean aligned = false;
												if (third != picked[0] && third != picked[3])
												{
													int px = ends[third][0];
													int ax = quad[3][0];
													int bx = quad[3][2];
													int py = ends[third][1];
													int ay = quad[3][1];
													int by = quad[3][3];
													int cross = (bx - ax) * (ay - py) - (ax - px) * (by - ay);
													int lineLength = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
													if (cross * cross < slack2 * lineLength)
													{
														// The end lying near the line becomes the start of
														// quad[2]. The stroke is kept only if that start is
														// nearer the far end of quad[3] than quad[3]'s own
														// length, so the third side begins near where the
														// second ends. When both ends pass, the second test
														// overwrites quad[2] and decides alone.
														quad[2][0] = ends[third][0];
														quad[2][1] = ends[third][1];
														quad[2][2] = ends[third][2];
														quad[2][3] = ends[third][3];
														picked[2] = third;
														if ((quad[3][0] - quad[3][2]) * (quad[3][0] - quad[3][2])
																+ (quad[3][1] - quad[3][3]) * (quad[3][1] - quad[3][3])
																> (quad[2][0] - quad[3][2]) * (quad[2][0] - quad[3][2])
																+ (quad[2][1] - quad[3][3]) * (quad[2][1] - quad[3][3]))
														{
															aligned = true;
														}
													}
													int qx = ends[third][2];
													cross = (bx - ax) * (ay - ends[third][3]) - (ax - qx) * (by - ay);
													if (cross * cross < slack2 * lineLength)
													{
														quad[2][0] = ends[third][2];
														quad[2][1] = ends[third][3];
														quad[2][2] = ends[third][0];
														quad[2][3] = ends[third][1];
														picked[2] = third;
														aligned = false;
														if ((quad[3][0] - quad[3][2]) * (quad[3][0] - quad[3][2])
																+ (quad[3][1] - quad[3][3]) * (quad[3][1] - quad[3][3])
																> (quad[2][0] - quad[3][2]) * (quad[2][0] - quad[3][2])
																+ (quad[2][1] - quad[3][3]) * (quad[2][1] - quad[3][3]))
														{
															aligned = true;
														}
													}
												}

												if (aligned && quad[2][0] != 0 && quad[2][1] != 0)
												{
													// The fourth stroke must have an end within slack of
													// the line through quad[2].
													for (int fourth = 0; fourth < candidateCount; fourth++)
													{
														if (fourth != picked[0] && fourth != picked[3] && fourth != picked[2])
														{
															int px = ends[fourth][0];
															int ax = quad[2][0];
															int bx = quad[2][2];
															int py = ends[fourth][1];
															int ay = quad[2][1];
															int by = quad[2][3];
															int cross = (bx - ax) * (ay - py) - (ax - px) * (by - ay);
															int lineLength = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
															if (cross * cross < slack2 * lineLength)
															{
																quad[1][0] = ends[fourth][0];
																quad[1][1] = ends[fourth][1];
																quad[1][2] = ends[fourth][2];
																quad[1][3] = ends[fourth][3];
																picked[1] = fourth;
																// quad[1]'s start must be nearer quad[2]'s end than
																// quad[2]'s length, and quad[0]'s start must be
																// nearer quad[1]'s end than quad[1]'s length.
																// Together these chain the four sides around the
																// loop.
																if ((quad[2][0] - quad[2][2]) * (quad[2][0] - quad[2][2])
																		+ (quad[2][1] - quad[2][3]) * (quad[2][1] - quad[2][3])
																		> (quad[1][0] - quad[2][2]) * (quad[1][0] - quad[2][2])
																		+ (quad[1][1] - quad[2][3]) * (quad[1][1] - quad[2][3])
																		&& (quad[1][0] - quad[1][2]) * (quad[1][0] - quad[1][2])
																		+ (quad[1][1] - quad[1][3]) * (quad[1][1] - quad[1][3])
																		> (quad[0][0] - quad[1][2]) * (quad[0][0] - quad[1][2])
																		+ (quad[0][1] - quad[1][3]) * (quad[0][1] - quad[1][3]))
																{
																	int sx = quad[0][0];
																	int ux = quad[1][0];
																	int vx = quad[1][2];
																	int sy = quad[0][1];
																	int uy = quad[1][1];
																	int vy = quad[1][3];
																	// The loop closes only if quad[0]'s start lies
																	// within slack of the line through quad[1].
																	int bend = (vx - ux) * (uy - sy) - (ux - sx) * (vy - uy);
																	if (bend * bend < slack2
																			* ((vx - ux) * (vx - ux) + (vy - uy) * (vy - uy)))
																	{
																		if (AppState.currentJob == 0)
																		{
																			decoded = AppState.readCode(bitmap, quad, candidates, leftX,
																					leftY, rightX, rightY, picked, tolerance);
																		}
																		// Success returns at once, and the finally block
																		// still clears the pixels. Otherwise the rest of
																		// this pairs loop is abandoned and the next first
																		// stroke is tried.
																		if (decoded)
																		{
																			return;
																		}
																		break pairs;
																	}
																}
															}
															// The same tests again with the fourth stroke
															// reversed, so its other end becomes the start of
															// quad[1].
															int qx = ends[fourth][2];
															cross = (bx - ax) * (ay - ends[fourth][3]) - (ax - qx) * (by - ay);
															if (cross * cross < slack2 * lineLength)
															{
																quad[1][0] = ends[fourth][2];
																quad[1][1] = ends[fourth][3];
																quad[1][2] = ends[fourth][0];
																quad[1][3] = ends[fourth][1];
																picked[1] = fourth;
																if ((quad[2][0] - quad[2][2]) * (quad[2][0] - quad[2][2])
																		+ (quad[2][1] - quad[2][3]) * (quad[2][1] - quad[2][3])
																		> (quad[1][0] - quad[2][2]) * (quad[1][0] - quad[2][2])
																		+ (quad[1][1] - quad[2][3]) * (quad[1][1] - quad[2][3])
																		&& (quad[1][0] - quad[1][2]) * (quad[1][0] - quad[1][2])
																		+ (quad[1][1] - quad[1][3]) * (quad[1][1] - quad[1][3])
																		> (quad[0][0] - quad[1][2]) * (quad[0][0] - quad[1][2])
																		+ (quad[0][1] - quad[1][3]) * (quad[0][1] - quad[1][3]))
																{
																	int sx = quad[0][0];
																	int ux = quad[1][0];
																	int vx = quad[1][2];
																	int sy = quad[0][1];
																	int uy = quad[1][1];
																	int vy = quad[1][3];
																	int bend = (vx - ux) * (uy - sy) - (ux - sx) * (vy - uy);
																	if (bend * bend < slack2
																			* ((vx - ux) * (vx - ux) + (vy - uy) * (vy - uy)))
																	{
																		if (AppState.currentJob == 0)
																		{
																			decoded = AppState.readCode(bitmap, quad, candidates, leftX,
																					leftY, rightX, rightY, picked, tolerance);
																		}
																		if (decoded)
																		{
																			return;
																		}
																		break pairs;
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}

				// This is reached only when no percentage produced a decode. In snapshot mode, if
				// the search was not stopped, the listener gets status 1.
				if (MainCanvas.mode == 0 && AppState.running)
				{
					AppState.listener.onStatus(1);
				}
				AppState.running = false;
				break;
			}
			default:
				break;
			}
		}
		catch (OutOfMemoryError e)
		{
			AppState.running = false;
			AppState.showError(2);
			return;
		}
		finally
		{
			// The snapshot reference is dropped on every exit: a decode, a failed search, an error
			// or an exception.
			VideoCanvas.pixels = null;
		}
	}
}
