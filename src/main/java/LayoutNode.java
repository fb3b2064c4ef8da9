public final class LayoutNode {
	public int posX = 0;

	public int posY = 0;

	public int cost = 0;

	public int estimate = 0;

	public int totalCost = 0;

	public LayoutNode parent;

	/**
	 * Call after changing cost or estimate; totalCost is not updated on its own.
	 */
	public final void computeTotal() {
		this.totalCost = this.cost + this.estimate;
	}
}
