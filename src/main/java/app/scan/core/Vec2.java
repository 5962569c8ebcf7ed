/*
 * Two-dimensional vector of doubles. add, subtract, scale and normalize each return a new Vec2 and
 * leave both operands unchanged.
 */
package app.scan.core;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0, 0.0);

    public double x;
    public double y;


    public Vec2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 add(Vec2 vec2) {
        return new Vec2(this.x + vec2.x, this.y + vec2.y);

    }

    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y);
    }

    public Vec2 scale(double scale) {
        return new Vec2(this.x * scale, this.y * scale);
    }

    /**
     * A zero-length vector gives a new zero vector instead of dividing by zero. Example: (3,4) has
     * length 5 and normalizes to (0.6,0.8).
     */
    public Vec2 normalize() {
        double len = length();
        if (len == 0.0) return new Vec2(0.0, 0.0);

        return new Vec2(this.x / len, this.y / len);
    }

    public Vec2 subtract(Vec2 vec2) {

        return new Vec2(this.x - vec2.x, this.y - vec2.y);
    }
}
