/**
 * A moving object. Position posX, posY has 10 fractional bits; velocity velX, velY moves it by
 * velX * dT / 2048 per step, and acceleration accX, accY changes the velocity by accX * dT.
 */
public class Entity {
	public int type, state, timer, posX, posY, velX, velY, accX, accY, width, height;
	public boolean active, behind;

	public Entity(int type) {
		this.type = type;
	}

	public void update(int dT) {
		this.timer += dT;
		this.velX += this.accX * dT;
		this.velY += this.accY * dT;
		this.posX += (int) ((long) this.velX * dT / 2048L);
		this.posY += (int) ((long) this.velY * dT / 2048L);
	}

	public void setPosition(int x, int y) {
		this.posX = x << 10;
		this.posY = y << 10;
	}

	public int x() {
		return this.posX >> 10;
	}

	public int y() {
		return this.posY >> 10;
	}
}
