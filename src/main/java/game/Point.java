/*
 * Mutable pair of integer coordinates, which defaults to 0, 0 when built with no arguments.
 */
package game;

final class Point {
   int pointX;
   int pointY;

   public Point() {
   }

   public Point(int pointX, int pointY) {
      this.pointX = pointX;
      this.pointY = pointY;
   }
}
