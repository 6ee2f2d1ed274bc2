/*
 * Declares a factory machine that builds a WarehouseRoute under a fixed name, with the same wiring
 * as the dump route's machine. Its engine lists the Factory, a RestxSecurityManager and a
 * PermissionFactory as mandatory queries, and once the factory has resolved them it passes their
 * components to the WarehouseRoute constructor.
 */
package restx.factory;

import com.google.common.collect.ImmutableSet;

import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;

@Machine
public class WarehouseRouteFactoryMachine extends SingleNameFactoryMachine<WarehouseRoute> {
    public static final Name<WarehouseRoute> NAME = Name.of(WarehouseRoute.class, WarehouseRoute.class.getSimpleName());

    public WarehouseRouteFactoryMachine() {
        // Priority 0 is set on both the machine and the engine, and BoundlessComponentBox.FACTORY
        // sets the box kind used for the built route.
        super(0, new StdMachineEngine<WarehouseRoute>(NAME, 0, BoundlessComponentBox.FACTORY) {
            // Because these queries are mandatory, doNewComponent unwraps getOne with get() and
            // does not check whether it is empty.
            private final Factory.Query<Factory> factory = Factory.Query.byClass(Factory.class).mandatory();
            private final Factory.Query<RestxSecurityManager> securityManager = Factory.Query.byClass(RestxSecurityManager.class).mandatory();
            private final Factory.Query<PermissionFactory> permissionFactory = Factory.Query.byClass(PermissionFactory.class).mandatory();

            @Override
            public BillOfMaterials getBillOfMaterial() {
                return new BillOfMaterials(
                        ImmutableSet.of(
                                factory,
                                securityManager,
                                permissionFactory
                        )
                );
            }

            @Override
            protected WarehouseRoute doNewComponent(SatisfiedBOM satisfiedBOM) {
                // The order must match the constructor: factory, security manager, permission
                // factory.
                return new WarehouseRoute(
                        satisfiedBOM.getOne(factory).get().getComponent(),
                        satisfiedBOM.getOne(securityManager).get().getComponent(),
                        satisfiedBOM.getOne(permissionFactory).get().getComponent()
                );
            }
        });
    }
}
