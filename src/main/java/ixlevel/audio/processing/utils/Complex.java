package ixlevel.audio.processing.utils;

/**
 * Immutable complex number; every operation returns a new value.
 */
public final class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public Complex times(Complex other) {
        return new Complex(re * other.re - im * other.im, re * other.im + im * other.re);
    }

    /**
     * Adds a real value, so only the real part changes.
     */
    public Complex plus(double real) {
        return new Complex(re + real, im);
    }
}
