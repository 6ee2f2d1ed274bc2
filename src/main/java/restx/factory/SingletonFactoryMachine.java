/*
 * Machine for an object that already exists: its engine needs no materials and returns the given
 * instance, so the warehouse box holds that same object with no dependencies.
 */
package restx.factory;

public class SingletonFactoryMachine<T> extends SingleNameFactoryMachine<T> {
    public SingletonFactoryMachine(int priority, final NamedComponent<T> component) {
        super(priority, new StdMachineEngine<T>(component.getName(), priority, BoundlessComponentBox.FACTORY) {
            @Override
            public BillOfMaterials getBillOfMaterial() {
                return BillOfMaterials.of();
            }

            @Override
            protected T doNewComponent(SatisfiedBOM satisfiedBOM) {
                return component.getComponent();
            }
        });
    }
}
