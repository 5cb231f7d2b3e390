/**
 * Holds a fixed-length bit set in a byte array where bit i sits in byte i>>3 at position i%8, so
 * byte 0 holds the lowest bits. setSize must run first to allocate storage. parseHex and
 * toHexString convert to and from a big-endian hex string. The copy and logic operations line both
 * arrays up at byte 0 and take the other array's byte count as half its hex length.
 */
public final class BitArray {	
	
	public int size = 0;
	public byte[] bits = null;
	
	private int byteCount = 0;
	
	public final void setSize(int bitLength) {
		size = 0;
		bits = null;
		byteCount = 0;
		if ( bits != null ) return;
		if ( bitLength <= 0 ) return;
		size = bitLength;
		// The plus binds tighter than the shift, so the size rounds up to whole bytes: 10 bits
		// gives 17>>3 = 2 bytes.
		byteCount = size + 7 >> 3;
		bits = new byte[byteCount];
	}
	
	public final String toHexString(){
		byte[] s = bits;
		int l = (size + 7 >> 3);
		String r = new String(); 
		int i = 0;
		while( i < l ) {
			// Each nibble is prepended, low then high, so byte 0 ends up as the last two
			// characters: bytes {0x12, 0xAB} give "AB12".
			r = hexDigitChar( s[i] & 15 ) + r;
			r = hexDigitChar( ( s[i] >> 4 ) & 15 ) + r;
			i ++;
		}
		return r;
	}
	
	private int hexLength() {
		return toHexString().length();
	}
	
	public final void parseHex( String h ) {
		int i, l;
		byte[] s = bits;
		l = byteCount;
		i = 0;
		h = h.toUpperCase();
		if ( h.startsWith("0X") )
			h = h.substring(2);
		int j = h.length()- 1;
		char[] carray = h.toCharArray();
		// digits are read from the end, lowest byte first
		while( i < l && j >= 0 ) {
			s[i] = (byte) hexDigitValue(carray[j--]);
			// With an odd digit count the last byte keeps a zero high nibble. Bytes past the
			// digits keep their old values, and digits past byteCount are dropped.
			if ( j >= 0 ) s[i] |= ( hexDigitValue(carray[j--]) << 4 );
			i ++;
		}
	}
	
	private static int hexDigitValue(int i) {
		if ( i >= 48 && i <= 57 )
			return i - 48;
		if ( i >= 65 && i <= 70 )
			return i - 65 + 10;
		if ( i >= 97 && i <= 102 )
			return i - 97 + 10;
		return 0;
	}
	
	private static char hexDigitChar(int i) {
		if ( i >= 0 && i <= 9 )
			return (char) (i + 48);
		if ( i >= 10 && i <= 16 )
			return (char)(i + 65 - 10);
		return 88;
	}
	
	public final void copyFrom( BitArray other ) {
		
		int l, l2, i;
		byte[] s = bits;
		byte[] s2 = other.bits;
		l = this.hexLength();
		l2 = other.hexLength();
		i = 0;
		if ( l < l2 ) l2 = l;
		// Each hex length is twice its byte count, so this copies the smaller byte count of low
		// bytes and leaves any higher bytes here unchanged.
		l = l2 / 2;
		for ( i = 0; i < l; i++ )
		  s[i] = s2[i];
	}
	
	public final void shiftRight(int count) {
		if ( count <= 0 ) return;
		int q = count >> 3;
		int r = count % 8;
		
		int l = byteCount;
		
		int i = 0;
		byte[] s = bits;
		
		while( i < l ) {
			// Byte i takes byte i+q shifted down r bits, plus byte i+q+1 shifted into the top r
			// bits. Going upward only reads bytes that have not yet been rewritten, and source
			// bytes past the end read as zero. With count 10, s[0] = s[1]>>2 | s[2]<<6.
			s[i] = (byte)( ( (i+q) >= l ? 0 : (int)( (s[i+q] & 0xff) >> r) ) |
						   ( i+q+1 >= l ? 0 :( (s[i+q+1] & 0xff) << (8-r)) ) );
			i ++;
		}
	}
	
	public final int get(int i) {
		byte[] s = bits;
		int r = s[i>>3] & ( 1 << (i % 8) );
		if ( r > 0 ) return 1;
		return 0;
	}
	
	public final void set(int i) {
		byte[] s = bits;
		s[i>>3] =  (byte)( s[i>>3] | (int)(1 << (i % 8) ) );
		
	}
	
	public final void and(BitArray other) {
		int i, l, l2, l3;
		byte[] b = bits;
		byte[] b2 = other.bits;
		l = byteCount;
		l2 = other.hexLength();
		
		l3 = l2/2;
		l = l < l3 ? l : l3;
		
		for ( i = 0; i < l; i++ )
		  	b[i] = (byte)( b[i] & b2[i] );

		// Bytes past the other array's length count as zero, so AND clears them, while or and xor
		// leave them unchanged.
		if ( byteCount > l3 )
		{
			while ( i < byteCount )
		  	{
		  		b[i] = 0;
		  		i ++;
		  	} 
		}
		
	}
	
	public final void or(BitArray other) {
		int i, l, l2, l3;
		byte[] b = bits;
		byte[] b2 = other.bits;
		l = byteCount;
		l2 = other.hexLength();
		l3 = l2/2;
		l = l < l3 ? l : l3;
		
		for ( i = 0; i < l; i++ )
		  	b[i] = (byte)( b[i] | b2[i] );
		
	}
	
	public final void xor(BitArray other) {
		int i, l, l2, l3;
		byte[] b = bits;
		byte[] b2 = other.bits;
		l = byteCount;
		l2 = other.hexLength();
		l3 = l2/2;
		l = l < l3 ? l : l3;
		for ( i = 0; i < l; i++ )
		  	b[i] = (byte)( b[i] ^ b2[i] );
	}
}
