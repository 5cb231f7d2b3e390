/*
 * Wraps one CodeDetector with inversion enabled, gated by an enabled flag that setEnabled sets
 * while also resetting the detector's results. When disabled, detect returns null. When enabled
 * and both coefficients are zero, it runs a fresh detection and ignores its other arguments;
 * otherwise it returns the last results. nearestIndex searches those stored results.
 */
import javax.microedition.lcdui.Image;

public class TargetFinder {

		public void applyTrack(Codeword codeword, DecodeResult result){
			CodeDetector.decodeCandidate(codeword, result);
		}
		
		private CodeDetector finder = null;
		private boolean enabled = false;
		
		public TargetFinder(){
			if (finder == null){
				finder = new CodeDetector();
				finder.enableInvert();
			}
		}
		
		public void setEnabled(boolean enabled){
			this.enabled = enabled;
			finder.resetResults();
		}
		
		public Codeword[] detect(Image image, Codeword[] coldCodewords, Point coefficients, int modulesMinimum, int modulesMaximum, int gridCountLimit){
			if (enabled){
				if (coefficients.x == 0 && coefficients.y == 0)
					return finder.detect(image, null, null, null, null, null);
				
				return getTargets();
			}
			return null;
		}
		
		public int nearestIndex(Point point, boolean unique){
			if (this.getTargets() == null)
				return -1;
			int targetCount = this.getTargetCount();
			if (targetCount <= 0)
				return -1;
			int minDistance = 0;
			int result = -1;
			Codeword[] targets = getTargets();
			for (int i=0; i < targetCount; i++){
				Codeword target = targets[i];
				if (unique && !target.isValid())
					continue;
				Point centre = new Point(5,5);
				Point location = new Point(target.locate(centre));
				// Squared distance is enough for comparing. The first accepted target seeds the
				// minimum, and -1 comes back when unique skips every target.
				int distance = (location.x - point.x) * (location.x - point.x) + (location.y - point.y) * (location.y - point.y);
				if (result == -1 || distance < minDistance) {
					minDistance = distance;
					result = i;
				}
			}
			return result;
		}
		
		public Codeword[] getTargets(){
			return finder.results;
		}
		
		public int getTargetCount(){
			return finder.resultCount;
		}
}
