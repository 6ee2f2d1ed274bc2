/*
 * Registers a factory machine that builds the single MetricsResourceRouter component identified by
 * NAME. Its engine declares one query per router constructor dependency and hands all of them to
 * the factory as a bill of materials. Once the factory has satisfied them, doNewComponent unpacks
 * each result into the router constructor in parameter order.
 */
package restx.monitor;

import com.google.common.collect.ImmutableSet;

import javax.validation.Validator;

import restx.converters.MainStringConverter;
import restx.endpoint.EndpointParameterMapperRegistry;
import restx.entity.EntityRequestBodyReaderRegistry;
import restx.entity.EntityResponseWriterRegistry;
import restx.factory.BillOfMaterials;
import restx.factory.BoundlessComponentBox;
import restx.factory.Factory;
import restx.factory.Machine;
import restx.factory.Name;
import restx.factory.SatisfiedBOM;
import restx.factory.SingleNameFactoryMachine;
import restx.factory.StdMachineEngine;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;

@Machine
public class MetricsResourceRouterFactoryMachine extends SingleNameFactoryMachine<MetricsResourceRouter> {

    /**
     * The name under which the factory publishes the router. The engine below is bound to this
     * same name.
     */
    public static final Name<MetricsResourceRouter> NAME = Name.of(MetricsResourceRouter.class, "MetricsResourceRouter");

    public MetricsResourceRouterFactoryMachine() {
        // Uses priority 0 for both the machine and its engine, and gives the engine
        // BoundlessComponentBox.FACTORY as its box factory.
        super(0, new StdMachineEngine<MetricsResourceRouter>(NAME, 0, BoundlessComponentBox.FACTORY) {
            // Mandatory queries: the router is built only when each of them resolves to a
            // component.
            private final Factory.Query<MetricsResource> resource = Factory.Query.byClass(MetricsResource.class).mandatory();
            private final Factory.Query<EntityRequestBodyReaderRegistry> readerRegistry = Factory.Query.byClass(EntityRequestBodyReaderRegistry.class).mandatory();
            private final Factory.Query<EntityResponseWriterRegistry> writerRegistry = Factory.Query.byClass(EntityResponseWriterRegistry.class).mandatory();
            private final Factory.Query<MainStringConverter> converter = Factory.Query.byClass(MainStringConverter.class).mandatory();
            private final Factory.Query<PermissionFactory> pf = Factory.Query.byClass(PermissionFactory.class).mandatory();
            // This is the only optional query, so the router receives an Optional<Validator> that
            // may be absent.
            private final Factory.Query<Validator> validator = Factory.Query.byClass(Validator.class).optional();
            private final Factory.Query<RestxSecurityManager> securityManager = Factory.Query.byClass(RestxSecurityManager.class).mandatory();
            private final Factory.Query<EndpointParameterMapperRegistry> paramMapperRegistry = Factory.Query.byClass(EndpointParameterMapperRegistry.class).mandatory();

            @Override
            public BillOfMaterials getBillOfMaterial() {
                // The bill lists all eight queries, so each one is resolved before doNewComponent
                // reads it.
                return new BillOfMaterials(ImmutableSet.<Factory.Query<?>>of(resource, readerRegistry, writerRegistry, converter, pf, validator, securityManager, paramMapperRegistry));
            }

            @Override
            protected MetricsResourceRouter doNewComponent(SatisfiedBOM satisfiedBOM) {
                // Calling get() on each mandatory result relies on the factory having satisfied
                // the bill. The validator goes through getOneAsComponent instead, which yields the
                // Optional the constructor expects. The argument order must follow the
                // constructor's parameter list exactly.
                return new MetricsResourceRouter(satisfiedBOM.getOne(resource).get().getComponent()
                    , satisfiedBOM.getOne(readerRegistry).get().getComponent()
                    , satisfiedBOM.getOne(writerRegistry).get().getComponent()
                    , satisfiedBOM.getOne(converter).get().getComponent()
                    , satisfiedBOM.getOne(pf).get().getComponent()
                    , satisfiedBOM.getOneAsComponent(validator)
                    , satisfiedBOM.getOne(securityManager).get().getComponent()
                    , satisfiedBOM.getOne(paramMapperRegistry).get().getComponent());
            }
        });
    }
}
