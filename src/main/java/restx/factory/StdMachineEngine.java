/*
 * Base engine whose subclasses declare a bill of materials and build the raw component.
 * newComponent wraps the result with the engine's name, its priority and the names of the
 * materials used, through the supplied box factory.
 */
package restx.factory;

public abstract class StdMachineEngine<T> {
    private final Name<T> name;
    private final int priority;
    private final BoundlessComponentBox.BoxFactory boxFactory;

    public StdMachineEngine(Name<T> name, int priority, BoundlessComponentBox.BoxFactory boxFactory) {
        this.name = name;
        this.priority = priority;
        this.boxFactory = boxFactory;
    }

    public StdMachineEngine(Name<T> name, BoundlessComponentBox.BoxFactory boxFactory) {
        // Defaults the priority to 0.
        this(name, 0, boxFactory);
    }

    public Name<T> getName() {
        return name;
    }

    public abstract BillOfMaterials getBillOfMaterial();

    protected abstract T doNewComponent(SatisfiedBOM satisfiedBOM);

    public BoundlessComponentBox<T> newComponent(SatisfiedBOM satisfiedBOM) {
        // doNewComponent runs first, and the box records the names of every material that was
        // satisfied, not only the ones the build used.
        return boxFactory.of(new NamedComponent<>(name, priority, doNewComponent(satisfiedBOM)), satisfiedBOM.getNames());
    }
}
