/* Interface for a class that implements a visitor of a set of contained items */
public interface ItemVisitor {

	void visit(Item it);

}
