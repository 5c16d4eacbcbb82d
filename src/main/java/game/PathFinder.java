/*
 * Finds the first step of a shortest four-way route on a grid using A* search. A caller fills map,
 * where a cell holding 0 is the start, 1 the goal and 3 a wall, and then calls findPath. The
 * result is stored in the static path as the cell to move to next, or (-1, -1) when the goal
 * cannot be reached. All search state is static, so every instance shares one grid and the most
 * recent constructor call sets its size.
 */
package game;

public final class PathFinder {
   /**
    * Freshly allocated cells are 0, which findPath reads as the start, so every cell must be
    * written before a search.
    */
   public static int[][] map;
   private static int rows;
   private static int cols;
   private static boolean[][] open;
   private static boolean[][] closed;
   private static int[][] totalCost;
   private static int[][] stepCost;
   private static int[][] heuristic;
   private static Point[][] parents;
   /**
    * Neighbour offsets, paired by index: down, right, up, left.
    */
   private static int[] rowOffsets = new int[]{1, 0, -1, 0};
   private static int[] colOffsets = new int[]{0, 1, 0, -1};
   private static int startRow = -1;
   private static int startCol = -1;
   private static int goalRow = -1;
   private static int goalCol = -1;
   private static boolean found;
   /**
    * pointX holds the row and pointY the column.
    */
   public static Point path;

   public final void findPath() {
      int rowIndex;
      int colIndex;
      // Clears the previous search so stale costs, flags or parents cannot affect this one.
      for(rowIndex = 0; rowIndex < rows; ++rowIndex) {
         for(colIndex = 0; colIndex < cols; ++colIndex) {
            totalCost[rowIndex][colIndex] = 0;
            stepCost[rowIndex][colIndex] = 0;
            heuristic[rowIndex][colIndex] = 0;
            open[rowIndex][colIndex] = false;
            closed[rowIndex][colIndex] = false;
            parents[rowIndex][colIndex] = null;
         }
      }

      startRow = startCol = goalRow = goalCol = -1;
      // Scans in row-major order, so when several cells hold 0 or 1, the last one found wins.
      for(rowIndex = 0; rowIndex < rows; ++rowIndex) {
         for(colIndex = 0; colIndex < cols; ++colIndex) {
            if (map[rowIndex][colIndex] == 0) {
               startRow = rowIndex;
               startCol = colIndex;
            }

            if (map[rowIndex][colIndex] == 1) {
               goalRow = rowIndex;
               goalCol = colIndex;
            }
         }
      }

      // Without both endpoints the search throws instead of running.
      if (startRow != -1 && startCol != -1 && goalRow != -1 && goalCol != -1) {
         open[startRow][startCol] = true;
         this.runSearch(startRow, startCol);
      } else {
         throw new RuntimeException("there's no start or goal point");
      }
   }

   // Walks back from the goal and returns the cell right after the start, or (-1, -1) when no path was found.
   private static Point buildPath() {
      Point result = new Point(-1, -1);
      if (!found) {
         return result;
      } else {
         result = new Point(goalRow, goalCol);

         // Two cursors walk back together, with result one link behind node, so the loop stops
         // with result on the cell whose parent is the start. For example, from start (0,0) to
         // goal (0,2) via (0,1), node starts at (0,1) and moves result to (0,1), then node reaches
         // (0,0) and (0,1) is returned. A goal next to the start returns the goal itself.
         for(Point node = parents[goalRow][goalCol]; node.pointX != startRow || node.pointY != startCol; node = parents[node.pointX][node.pointY]) {
            result = parents[result.pointX][result.pointY];
         }

         return result;
      }
   }

   // A* over the grid; cells marked 3 are impassable.
   private void runSearch(int row, int col) {
      while(true) {
         int i;
         int j;
         int k;
         step:
         while(true) {
            // Reaching the goal cell ends the search with success.
            if (row == goalRow && col == goalCol) {
               found = true;
               path = buildPath();
               return;
            }

            boolean openEmpty = true;
            i = 0;

            // An empty open set means the goal is unreachable. The current cell is still open
            // during this check, so it only fails after the last pick found no open cell.
            while(true) {
               if (i >= rows) {
                  if (openEmpty) {
                     found = false;
                     path = buildPath();
                     return;
                  }

                  // Closes the current cell, then relaxes its four neighbours. A neighbour that
                  // lies inside the grid, is not a wall and is not closed gets a parent and new
                  // costs when it is first opened or when this route is cheaper. The estimate is
                  // Manhattan distance, so (2,3) with goal (5,1) gives 3 + 2 = 5.
                  open[row][col] = false;
                  closed[row][col] = true;

                  for(i = 0; i < 4; ++i) {
                     j = row + rowOffsets[i];
                     k = col + colOffsets[i];
                     boolean passable = j >= 0 && j < rows && k >= 0 && k < cols && map[j][k] != 3 && !closed[j][k];
                     if (passable && (!open[j][k] || stepCost[row][col] + 1 < stepCost[j][k])) {
                        open[j][k] = true;
                        parents[j][k] = new Point(row, col);
                        heuristic[j][k] = Math.abs(j - goalRow) + Math.abs(k - goalCol);
                        stepCost[j][k] = stepCost[row][col] + 1;
                        totalCost[j][k] = heuristic[j][k] + stepCost[j][k];
                     }
                  }

                  // Picks the open cell with the lowest total cost, keeping the first in row-major
                  // order on ties. If none is open, row and col stay -1, and the next pass reports
                  // failure before they are used as indices.
                  int bestCost = Integer.MAX_VALUE;
                  row = -1;
                  col = -1;

                  for(i = 0; i < rows; ++i) {
                     for(j = 0; j < cols; ++j) {
                        if (open[i][j] && totalCost[i][j] < bestCost) {
                           bestCost = totalCost[i][j];
                           row = i;
                           col = j;
                        }
                     }
                  }
                  break step;
               }

               for(j = 0; j < cols; ++j) {
                  if (open[i][j]) {
                     openEmpty = false;
                     break;
                  }
               }

               ++i;
            }
         }
      }
   }

   /**
    * Allocates every static grid at rowCount by colCount. The column count is read from map[0], so
    * rowCount must be at least 1.
    */
   public PathFinder(int rowCount, int colCount) {
      map = new int[rowCount][colCount];
      rows = map.length;
      cols = map[0].length;
      open = new boolean[rows][cols];
      closed = new boolean[rows][cols];
      totalCost = new int[rows][cols];
      stepCost = new int[rows][cols];
      heuristic = new int[rows][cols];
      parents = new Point[rows][cols];
   }
}
