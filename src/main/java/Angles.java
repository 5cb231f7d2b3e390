/**
 * Approximations of the inverse tangent and related functions using a
 * truncated arctangent series.
 */

public final class Angles {
    /**
     * Arctangent series truncated after the fifth-order term
     * (valid for values between -1 and 1).
     * 
     * @param base argument of the series
     * @return approximated arctangent
     */
    private final static double arctanSeries(double  base){
            // Evaluates base - base^3/3 + base^5/5. At base 1 this gives about 0.8667, while
            // atan(1) is about 0.7854, so the error grows toward the ends of [-1, 1].
            return base - base * base * base / 3 + base * base * base * base * base /  5;
    }

    /**
     * Arctangent of y / x for positive arguments; ratios above 1 are
     * reflected around PI / 2 to keep the series argument below 1.
     *   
     * @param y numerator of the expression
     * @param x divisor
     * @return angle in radians
     */
    private final static double arctanRatio(double y, double x)  {
        // Uses atan(r) = PI/2 - atan(1/r) for ratios above 1, so the series argument stays in (0,
        // 1]. For example, y/x = 2 becomes PI/2 - arctanSeries(0.5).
        if (y / x > 1) {
            return 1.5707963267948966  - arctanSeries(x / y) ;
        } else {
            return arctanSeries(y / x);
        }

    }
    
    /**
     * Arctangent of y / x taking the quadrant into account.
     *   
     * @param y numerator of the expression
     * @param x divisor
     * @return angle in radians
     */

    private final static double atan2Core(double y, double x) {
        // Both +0.0 and -0.0 count as zero. A zero y returns PI only for negative x, and 0
        // otherwise, including when x is also zero.
        if (Math.abs(y) == 0)
            return x < 0 ? Math.PI : 0;
        if (Math.abs(x) == 0)
            return y < 0 ? -1.5707963267948966 : 1.5707963267948966 ; 
        
        if (x > 0 && y > 0)
            return arctanRatio(y, x) ;
        if (x > 0 && y < 0)
            return arctanRatio(Math.abs(y), x) * -1.0 ;
        if (x < 0 && y > 0)
            return Math.PI - arctanRatio(y, Math.abs(x)) ;
        
        /* x < 0 && y < 0 */
        return Math.PI + arctanRatio(Math.abs(y), Math.abs(x)) - 6.283185307179586 ; 
    }

    /**
     * Arctangent of a value.
     *   
     * @param value the value
     * @return angle in radians
     */
    public final static double atan(double value) {
        // Fixing x at 1 keeps the result within (-PI/2, PI/2).
        return atan2Core(value, 1);
    }

    /**
     * Arctangent of y / x.
     *   
     * @param y numerator of the expression
     * @param x divisor
     * @return angle in radians
     */
    public final static double atan2(double y, double x) {
        return atan2Core(y, x);
    }
    
    /**
     * Arc cosine of a value, derived from the arctangent.
     * 
     * @param cosine the cosine value
     * @return angle in radians
     */
    public final static double acos(double cosine) {
    	double sine = Math.sqrt(1-cosine*cosine);
    	
    	// The cosine test comes first, so acos(0) returns exactly PI/2.
    	if (Math.abs(cosine) == 0) {
    		return 1.5707963267948966 ;
    	}
    	if (Math.abs(sine) == 0) {
    		return 0;
    	} else {
    		return atan2(sine, cosine);
    	}
    }
}
