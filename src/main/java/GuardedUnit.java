/**
 * Skips the inherited Actor state update whenever checkTrigger reports true.
 */
public final class GuardedUnit extends Actor {
	public final void updateState() {
		if (checkTrigger()) {
			return;
		}
		super.updateState();
	}
}
