/**
 * A moving object. Position d, e has 10 fractional bits; velocity f, g moves it by f * dT / 2048
 * per step, and acceleration h, i changes the velocity by h * dT.
 */
public class e {
	public int a, b, c, d, e, f, g, h, i, j, k;
	public boolean a_3, b_2;

	public e(int type) {
		this.a = type;
	}

	public void a(int dT) {
		this.c += dT;
		this.f += this.h * dT;
		this.g += this.i * dT;
		this.d += (int) ((long) this.f * dT / 2048L);
		this.e += (int) ((long) this.g * dT / 2048L);
	}

	public void a(int x, int y) {
		this.d = x << 10;
		this.e = y << 10;
	}

	public void b(int x, int y) {
		this.a(x, y);
	}

	public int a() {
		return this.d >> 10;
	}

	public int b() {
		return this.e >> 10;
	}

	public int c() {
		return this.a();
	}

	public int d() {
		return this.b();
	}
}
