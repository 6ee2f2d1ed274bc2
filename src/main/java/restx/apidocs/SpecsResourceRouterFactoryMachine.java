/*
 * Builds the SpecsResourceRouter component for the factory under one fixed name. The inner engine
 * declares class-based queries for the resource, entity readers and writers, string converter,
 * permission factory, security manager, parameter mapper registry and an optional validator. It
 * returns them as its bill of materials, then takes each resolved component from the satisfied
 * bill and hands them to the router constructor.
 */
package restx.apidocs;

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
public class SpecsResourceRouterFactoryMachine extends SingleNameFactoryMachine<SpecsResourceRouter> {
    /**
     * The registration and lookup name for this router, shared publicly as a constant.
     */
    public static final Name<SpecsResourceRouter> NAME = Name.of(SpecsResourceRouter.class, "SpecsResourceRouter");

    public SpecsResourceRouterFactoryMachine() {
        // The anonymous engine keeps the queries as fields, so the bill it reports and the lookups
        // in doNewComponent use the same objects.
        super(0, new StdMachineEngine<SpecsResourceRouter>(NAME, 0, BoundlessComponentBox.FACTORY) {
            // Mandatory queries name dependencies that must resolve before the router can be
            // created.
            private final Factory.Query<SpecsResource> resource = Factory.Query.byClass(SpecsResource.class).mandatory();
            private final Factory.Query<EntityRequestBodyReaderRegistry> readerRegistry = Factory.Query.byClass(EntityRequestBodyReaderRegistry.class).mandatory();
            private final Factory.Query<EntityResponseWriterRegistry> writerRegistry = Factory.Query.byClass(EntityResponseWriterRegistry.class).mandatory();
            private final Factory.Query<MainStringConverter> converter = Factory.Query.byClass(MainStringConverter.class).mandatory();
            private final Factory.Query<PermissionFactory> pf = Factory.Query.byClass(PermissionFactory.class).mandatory();
            // Marked optional, so this router can still be built when no Validator component
            // exists.
            private final Factory.Query<Validator> validator = Factory.Query.byClass(Validator.class).optional();
            private final Factory.Query<RestxSecurityManager> securityManager = Factory.Query.byClass(RestxSecurityManager.class).mandatory();
            private final Factory.Query<EndpointParameterMapperRegistry> paramMapperRegistry = Factory.Query.byClass(EndpointParameterMapperRegistry.class).mandatory();

            @Override
            public BillOfMaterials getBillOfMaterial() {
                // Every query read in doNewComponent appears here, validator included, so that the
                // satisfied bill can answer each lookup.
                return new BillOfMaterials(ImmutableSet.of(resource, readerRegistry, writerRegistry, converter, pf, validator,
                        securityManager, paramMapperRegistry));
            }

            @Override
            protected SpecsResourceRouter doNewComponent(SatisfiedBOM bom) {
                // Argument order mirrors the SpecsResourceRouter constructor. get() is called
                // directly only on mandatory queries, and the optional validator is read with
                // getOneAsComponent.
                return new SpecsResourceRouter(
                        bom.getOne(resource).get().getComponent(),
                        bom.getOne(readerRegistry).get().getComponent(),
                        bom.getOne(writerRegistry).get().getComponent(),
                        bom.getOne(converter).get().getComponent(),
                        bom.getOne(pf).get().getComponent(),
                        bom.getOneAsComponent(validator),
                        bom.getOne(securityManager).get().getComponent(),
                        bom.getOne(paramMapperRegistry).get().getComponent()
                );
            }
        });
    }
}
