/*
 * Declares a factory machine that builds a FactoryDumpRoute under a fixed name from three
 * components it asks the factory for: the Factory itself, a RestxSecurityManager and a
 * PermissionFactory. The engine first reports those three mandatory queries as its bill of
 * materials, then receives them resolved in a SatisfiedBOM and hands their components to the
 * route's constructor.
 */
package restx.factory;

import com.google.common.collect.ImmutableSet;

import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;

@Machine
public class FactoryDumpRouteFactoryMachine extends SingleNameFactoryMachine<FactoryDumpRoute> {
    public static final Name<FactoryDumpRoute> NAME = Name.of(FactoryDumpRoute.class, FactoryDumpRoute.class.getSimpleName());

    public FactoryDumpRouteFactoryMachine() {
        // The same priority, 0, is given to the machine and to its engine;
        // BoundlessComponentBox.FACTORY sets the box kind that wraps the built route.
        super(0, new StdMachineEngine<FactoryDumpRoute>(NAME, 0, BoundlessComponentBox.FACTORY) {
            // Each query is marked mandatory, which is what lets doNewComponent call get() on
            // getOne without an empty check.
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
            protected FactoryDumpRoute doNewComponent(SatisfiedBOM satisfiedBOM) {
                // Arguments follow the constructor's order: factory, security manager, permission
                // factory.
                return new FactoryDumpRoute(
                        satisfiedBOM.getOne(factory).get().getComponent(),
                        satisfiedBOM.getOne(securityManager).get().getComponent(),
                        satisfiedBOM.getOne(permissionFactory).get().getComponent()
                );
            }
        });
    }
}
