/*
 * Holds the ordered checkpoint nodes of a course and answers race-progress questions about them.
 * Nodes come from load, which reads positions from a resource, or from build, which chains them
 * from a start point; both then call layoutNodes for segment lengths, per-node vectors and, on
 * looped courses, headings. The lap limit decides whether index lookups wrap (laps) or stop at the
 * ends, which steers isCrossingLine, getNextNode, computeProgress and the proximity checks in
 * updateCarDetail. Many methods dereference nodes without a null check, so load or build must run
 * first.
 */
package app.race;

import engine.Car;
import engine.CarController;
import engine.Collision;
import engine.GameEngine;
import engine.Vec2;
import app.terrain.TerrainRenderer;
import graphics.Vec3;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class RaceCourse {
   public static int TRACK_ID = 2603;
   private app.race.Car[] nodes;
   private int[] segmentLengths;
   private int selectedIndex;
   private app.race.Car lastCheckpoint;
   private boolean batchUpdate;
   private int lapLimit;
   private boolean looped;
   private static boolean musicEnabled;

   /**
    * Music stays off until setMusicEnabled turns it on; six tracks are preloaded up front.
    */
   public RaceCourse() {
      musicEnabled = false;
      GameEngine.preloadTrack(1);
      GameEngine.preloadTrack(2);
      GameEngine.preloadTrack(0);
      GameEngine.preloadTrack(6);
      GameEngine.preloadTrack(5);
      GameEngine.preloadTrack(7);
      this.looped = false;
   }

   public static void setMusicEnabled(boolean enabled) {
      // Music stays off while option 2 is zero or below, whatever is requested.
      musicEnabled = GameEngine.getOption(2) > 0 && enabled;
   }

   public void setSelectedIndex(int index) {
      // Music track 1 starts only when the state changes to 1, while music is enabled and option
      // 2 is on.
      if (index != this.selectedIndex && musicEnabled && GameEngine.getOption(2) > 0) {
         switch (index) {
            case 1:
               GameEngine.playTrack(1, true);
               break;
         }
      }

      this.selectedIndex = index;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public void unload() {
      if (this.nodes != null) {
         for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i] = null;
         }
      }

      this.nodes = null;
      System.gc();
   }

   public void load(String path, TerrainRenderer terrain, boolean loop) {
      int count = 0;
      InputStream in = Flatout3D.instance.getClass().getResourceAsStream(path);

      try {
         DataInputStream stream = new DataInputStream(in);
         // Layout: one skipped byte, a 16-bit node count, then per node one skipped byte and two
         // 32-bit coordinates.
         stream.readByte();
         count = stream.readShort();
         this.nodes = new app.race.Car[count];

         for (int i = 0; i < count; i++) {
            stream.read();
            int x = stream.readInt();
            // Multiplies by 2048: a stored 3 becomes 6144.
            x <<= 11;
            int y = stream.readInt();
            y <<= 11;
            this.nodes[i] = app.race.Car.createAt(x, y);
         }
      } catch (Exception e) {
         // A read error is only logged; layoutNodes below still runs on whatever was read.
         GameEngine.logDebug("Exc:RaceCourse.load");
         e.printStackTrace();
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }

      this.layoutNodes(terrain, loop);
      System.gc();
   }

   private void layoutNodes(TerrainRenderer terrain, boolean loop) {
      int count = this.nodes.length;
      this.segmentLengths = new int[count];

      for (int i = 0; i < count; i++) {
         app.race.Car node = this.nodes[i];
         int x = node.getPosition().x;
         int y = node.getPosition().y;
         // segmentLengths[i] measures from node i back to the node wrapRange gives for i - 1, so
         // it is the length of the segment ending at node i.
         int prev = GameEngine.wrapRange(i - 1, 0, count - 1);
         int prevX = 0;
         int prevY = 0;
         if (prev >= 0) {
            app.race.Car previous = this.nodes[prev];
            prevX = previous.getPosition().x;
            prevY = previous.getPosition().y;
         }

         this.segmentLengths[i] = GameEngine.octaNorm2(prevX - x, prevY - y);
      }

      // Needs three or more nodes. Node 0 gets no vector; node 1 and the last node take the
      // difference to one neighbour, inner nodes half the span between both. Example along x at 0,
      // 10, 30, 60: node 1 gets 10, node 2 gets (60 - 10) / 2 = 25, node 3 gets 30.
      if (count > 2) {
         Vec2 delta = GameEngine.borrowVec2();
         delta.set(this.nodes[1].getPosition());
         delta.subtract(this.nodes[0].getPosition());
         this.nodes[1].applyForce(delta);

         for (int i = 2; i < count - 1; i++) {
            app.race.Car before = this.nodes[i - 1];
            delta.set(this.nodes[i + 1].getPosition());
            delta.subtract(before.getPosition());
            delta.shiftRight(1);
            this.nodes[i].applyForce(delta);
         }

         delta.set(this.nodes[count - 1].getPosition());
         delta.subtract(this.nodes[count - 1 - 1].getPosition());
         this.nodes[count - 1].applyForce(delta);
         GameEngine.releaseVec2(delta);
      }

      app.race.Car.clearActive();
      this.looped = loop;
      // Node 1 is headed along its outgoing segment and the last node along its incoming one, and
      // both are flagged player-controlled.
      if (loop) {
         this.linkNodes(1, 2, 1);
         this.nodes[1].setPlayerControlled(true);
         int last = this.nodes.length - 1;
         this.linkNodes(last - 1, last, last);
         this.nodes[last].setPlayerControlled(true);
      }
   }

   public void resetAll() {
      for (int i = 0; i < this.nodes.length; i++) {
         this.nodes[i].resetThrottle();
      }
   }

   public boolean isCrossingLine(app.race.Car checkpoint, int lap) {
      boolean isLast = checkpoint == this.nodes[this.nodes.length - 1];
      boolean isFirst = checkpoint == this.nodes[1];
      // With laps the line is node 1 reached on the final lap; without laps it is the last node on
      // any lap.
      if (this.lapLimit > 0) {
         return isFirst && lap == this.lapLimit;
      } else {
         return isLast;
      }
   }

   public int getLapLimit() {
      return this.lapLimit;
   }

   public void setLapLimit(int limit) {
      this.lapLimit = limit;
      // The last node is player-controlled only while there is no lap limit and the course was
      // laid out looped, matching layoutNodes.
      if (this.lapLimit > 0) {
         this.nodes[this.nodes.length - 1].setPlayerControlled(false);
      } else if (this.nodes.length > 1 && this.looped) {
         this.nodes[this.nodes.length - 1].setPlayerControlled(true);
      }
   }

   private void linkNodes(int from, int to, int target) {
      Vec2 direction = GameEngine.borrowVec2();
      direction.set(this.nodes[to].getPosition());
      direction.subtract(this.nodes[from].getPosition());
      direction.normalize();
      // The y component is negated before it is turned into a heading.
      this.nodes[target].setHeading(Collision.headingOf(direction.x, -direction.y));
      GameEngine.releaseVec2(direction);
   }

   public void build(Vec2 start, Vec2 direction, int spacing, int count, TerrainRenderer terrain, boolean loop) {
      this.nodes = new app.race.Car[count];
      Vec2 previous = start;
      Vec2 heading = new Vec2(direction);
      // Every build seeds with the same TRACK_ID before generating nodes.
      app.race.Car.seedRandom(TRACK_ID);

      for (int i = 0; i < count; i++) {
         // Each node starts from the previous node's position; only node 0 gets false for the last
         // argument.
         this.nodes[i] = app.race.Car.createCar(previous, heading, spacing, i > 0);
         previous = this.nodes[i].getPosition();
      }

      this.layoutNodes(terrain, loop);
   }

   public int getSpacing(int laps) {
      int count = this.nodes.length;
      // Fewer than two nodes give 0 instead of dividing.
      if (count <= 1) {
         return 0;
      } else {
         if (laps > 0) {
            // With laps the nodes are unrolled over every lap plus one and 4096 is split evenly:
            // 10 nodes and 3 laps give 4096 / 31 = 132; without laps 4096 / 10 = 409.
            count = count * laps + 1;
         }

         return 4096 / count;
      }
   }

   public int computeProgress(int index, int distance, int laps) {
      int count = this.nodes.length;
      if (count <= 1) {
         return 0;
      } else {
         if (laps > 0) {
            count = count * laps + 1;
         }

         int spacing = this.getSpacing(laps);
         int progress = spacing * index;
         // Progress is index whole spacings plus the covered share of the segment, where distance
         // is what remains. Example: spacing 409, index 2, length 1000, distance 250 gives 818 +
         // 750 * 409 / 1000 = 1124. Clamping keeps the share from going negative; a zero length
         // makes the division throw.
         if (index < count) {
            int node = GameEngine.wrapRange(index, 0, this.nodes.length - 1);
            int length = this.segmentLengths[node];
            if (distance > length) {
               distance = length;
            }

            progress += (length - distance) * spacing / length;
         }

         return progress;
      }
   }

   public void setNodeState(int delta, Car car) {
      for (int i = 0; i < this.nodes.length; i++) {
         this.nodes[i].updateBoost(delta);
      }
   }

   public void updateCarOnTrack(app.race.Car current, CarController controller, boolean onlyCurrent, boolean markCurrent) {
      // batchUpdate makes updateCarDetail call onNearMissEnd instead of checkProximity, and is
      // cleared right after.
      this.batchUpdate = true;
      this.updateCarDetail(current, controller, 0, 0, 0L, onlyCurrent, markCurrent);
      this.batchUpdate = false;
   }

   public void updateCarDetail(app.race.Car current, CarController controller, int viewX, int viewZ, long distanceSq, boolean onlyCurrent, boolean markCurrent) {
      // A null checkpoint reuses the previous one.
      if (current == null) {
         current = this.lastCheckpoint;
      }

      this.lastCheckpoint = current;
      // The window is the node before current and current itself; index 4 visits 3 and 4. Without
      // laps it is clamped to the array, so a checkpoint not found (index -1) visits nothing; with
      // laps the raw indices are wrapped below.
      int end = this.indexOf(current) + 1;
      int start = end - 2;
      if (this.lapLimit == 0) {
         end = Math.min(end, this.nodes.length);
         start = Math.max(start, 0);
      }

      int posX = controller.getPosition().x;
      int posZ = controller.getPosition().z;
      boolean firstVisited = false;

      for (int i = start; i < end; i++) {
         int index = GameEngine.wrapRange(i, 0, this.nodes.length - 1);
         // Remembers whether node 1 was in the window so the check after the loop does not test it
         // twice.
         if (index == 1) {
            firstVisited = true;
         }

         if (!onlyCurrent || current == this.nodes[index]) {
            boolean inRange = false;
            // Only player-flagged nodes are range-tested; others pass only while debug display is
            // on.
            if (this.nodes[index].isPlayer()) {
               Vec3 nodePosition = GameEngine.borrowVec3();
               this.nodes[index].fillPosition(nodePosition);
               inRange = actor.Level.isInRange(controller, posX, posZ, distanceSq, nodePosition, false);
               GameEngine.releaseVec3(nodePosition);
            }

            if (inRange || app.race.Car.isDebugShown()) {
               if (this.batchUpdate) {
                  this.nodes[index].onNearMissEnd(markCurrent ? current == this.nodes[index] : false);
               } else {
                  this.nodes[index].checkProximity(markCurrent ? current == this.nodes[index] : false, posX, posZ, distanceSq);
               }
            }
         }
      }

      // Node 1 is tested even outside the window; matched stays 0, so it is never marked as
      // current here.
      if (!firstVisited && this.nodes[1].isPlayer()) {
         byte matched = 0;
         Vec3 nodePosition = GameEngine.borrowVec3();
         this.nodes[1].fillPosition(nodePosition);
         boolean inRange = actor.Level.isInRange(controller, posX, posZ, distanceSq, nodePosition, false);
         GameEngine.releaseVec3(nodePosition);
         if (inRange || app.race.Car.isDebugShown()) {
            if (this.batchUpdate) {
               this.nodes[1].onNearMissEnd(matched != 0 ? current == this.nodes[1] : false);
            } else {
               this.nodes[1].checkProximity(matched != 0 ? current == this.nodes[1] : false, posX, posZ, distanceSq);
            }
         }
      }
   }

   public void setNodeValues(int first, int second) {
      for (int i = 0; i < this.nodes.length; i++) {
         this.nodes[i].move(first, second);
      }
   }

   public void setNodeRate(int index, int heading) {
      this.nodes[index].setRandomHeading(heading);
   }

   public void placeAtStart(Vec3 start, Vec3 direction, int distance) {
      if (this.nodes.length > 1) {
         // Uses last positions; a single-node course faces minus Z.
         this.nodes[1].fillLastPosition(direction);
      } else {
         direction.set(GameEngine.negUnitZVec);
      }

      this.nodes[0].fillLastPosition(start);
      direction.subtract(start);
      direction.normalize();
   }

   /**
    * Like placeAtStart but with current positions, then moves start back against the direction by
    * distance.
    */
   public void placeAtEnd(Vec3 start, Vec3 direction, int distance) {
      if (this.nodes.length > 1) {
         this.nodes[1].fillPosition(direction);
      } else {
         direction.set(GameEngine.negUnitZVec);
      }

      this.nodes[0].fillPosition(start);
      direction.subtract(start);
      direction.normalize();
      start.addScaled(direction, -distance);
   }

   public void respawn(Driver driver, Vec3 position, boolean offset) {
      // The car is put at the node before its current one. At node 0, or when the car is not a
      // node, it uses the last node if the driver's path index is above 0, else a point 10000
      // units behind node 0.
      int current = this.indexOf(driver.car);
      int previous = current - 1;
      if (previous < 0) {
         if (driver.getPathIndex() > 0) {
            GameEngine.logDebug("// previous checkpoint is on last lap");
            this.nodes[this.nodes.length - 1].fillPosition(position);
         } else {
            GameEngine.logDebug("// no previous checkpoint exists");
            Vec3 direction = GameEngine.borrowVec3();
            this.placeAtEnd(position, direction, 10000);
            if (offset) {
               Vec2 forward = GameEngine.borrowVec2();
               Vec2 side = GameEngine.borrowVec2();
               forward.set(direction.x, direction.z);
               // side is forward turned a quarter turn. offsets[0] is (-1000, -6000), so the car
               // shifts along negative side and backwards; the long products avoid overflow, and
               // >> 12 treats the direction as 12-bit fixed point.
               side.set(-direction.z, direction.x);
               int sideOffset = Scene.offsets[0][0];
               int forwardOffset = Scene.offsets[0][1];
               position.x = (int)(position.x + ((long)sideOffset * side.x + (long)forwardOffset * forward.x >> 12));
               position.z = (int)(position.z + ((long)sideOffset * side.y + (long)forwardOffset * forward.y >> 12));
               GameEngine.releaseVec2(side);
               GameEngine.releaseVec2(forward);
            }

            GameEngine.releaseVec3(direction);
         }
      } else {
         this.nodes[previous].fillPosition(position);
      }

      position.y = 0;
      GameEngine.logDebug("lastCpPos: " + position.x + " " + position.z + " " + position.z);
   }

   public app.race.Car getNextNode(app.race.Car checkpoint, int lap) {
      if (this.nodes == null) {
         return null;
      } else if (checkpoint == null) {
         return this.nodes[0];
      } else {
         int index = this.indexOf(checkpoint);
         // While lap is at most lapLimit the next index goes through wrapRange; after that,
         // stepping past the last node returns null.
         if (lap <= this.lapLimit) {
            return this.nodes[GameEngine.wrapRange(index + 1, 0, this.nodes.length - 1)];
         } else {
            return index + 1 < this.nodes.length ? this.nodes[index + 1] : null;
         }
      }
   }

   public int indexOf(app.race.Car checkpoint) {
      for (int i = 0; i < this.nodes.length; i++) {
         // Matches by identity; a checkpoint not in the course gives -1.
         if (checkpoint == this.nodes[i]) {
            return i;
         }
      }

      return -1;
   }

   public app.race.Car nodeWrapped(int index) {
      return this.nodes[GameEngine.wrapRange(index, 0, this.nodes.length - 1)];
   }

   public app.race.Car getNodeOrNull(int index) {
      return index >= 0 && index < this.nodes.length ? this.nodes[index] : null;
   }

   public void clearNodes() {
      for (int i = 0; i < this.nodes.length; i++) {
         this.nodes[i].syncLastPosition();
      }

      // A later null checkpoint in updateCarDetail then has no previous one to reuse.
      this.lastCheckpoint = null;
   }

   public app.race.Car getRandomNode(app.race.Car exclude) {
      int range = this.nodes.length - 2;
      int index;

      // pick random nodes until one differs from the excluded one
      for (index = GameEngine.randomBelow(range); exclude == this.nodes[index]; index = GameEngine.randomBelow(range)) {
      }

      return this.nodes[index];
   }

   public int findNearestNode(Vec3 position) {
      int best = 100000000;
      int nearest = -1;
      Vec2 point = GameEngine.borrowVec2At(position.x, position.z);

      for (int i = 0; i < this.nodes.length; i++) {
         int distance = point.distanceTo(this.nodes[i].getPosition());
         // Nodes 100000000 or more away are never chosen, ties keep the lower index, and -1 means
         // none qualified.
         if (distance < best) {
            nearest = i;
            best = distance;
         }
      }

      GameEngine.releaseVec2(point);
      return nearest;
   }

   // returns the surrounding segment as (from << 8 | to)
   public int findNodeSide(Vec3 position) {
      int nearest = this.findNearestNode(position);
      if (nearest != -1) {
         Vec2 point = GameEngine.borrowVec2At(position.x, position.z);
         int next = GameEngine.wrapPositive(nearest + 1, 0, this.nodes.length);
         int prev = GameEngine.wrapPositive(nearest - 1, 0, this.nodes.length);
         int toNext = point.distanceTo(this.nodes[next].getPosition());
         int toPrev = point.distanceTo(this.nodes[prev].getPosition());
         GameEngine.releaseVec2(point);
         // The segment runs toward the closer neighbour. Example: nearest 4 with node 3 closer
         // than node 5 gives 3 << 8 | 4 = 772; the low 8 bits hold the index only below 256.
         if (toNext > toPrev) {
            return prev << 8 | nearest;
         } else {
            return nearest << 8 | next;
         }
      } else {
         return -1;
      }
   }
}
