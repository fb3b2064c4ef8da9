public final class LayoutNode {
	public int posX = 0;

	public int posY = 0;

	public int baseOffset = 0;

	public int extraOffset = 0;

	public int totalOffset = 0;

	public LayoutNode next;

	/**
	 * Call after changing either offset; totalOffset is not updated on its own.
	 */
	public final void computeTotal() {
		this.totalOffset = this.baseOffset + this.extraOffset;
	}
}
