/*
 * Registers the router with the factory only when restx.mode is "infinirest". An outer engine asks
 * for the optional restx.mode string. When that string is present and equals "infinirest", it
 * returns a machine that gathers eight dependencies and builds one SpecTestResourceRouter under
 * NAME. Otherwise it returns a machine that provides nothing.
 */
package restx.specs;

import com.google.common.collect.ImmutableSet;

import javax.validation.Validator;

import restx.converters.MainStringConverter;
import restx.endpoint.EndpointParameterMapperRegistry;
import restx.entity.EntityRequestBodyReaderRegistry;
import restx.entity.EntityResponseWriterRegistry;
import restx.factory.BillOfMaterials;
import restx.factory.BoundlessComponentBox;
import restx.factory.Factory;
import restx.factory.FactoryMachine;
import restx.factory.Machine;
import restx.factory.Name;
import restx.factory.NamedComponent;
import restx.factory.NoopFactoryMachine;
import restx.factory.SatisfiedBOM;
import restx.factory.SingleNameFactoryMachine;
import restx.factory.StdMachineEngine;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;

@Machine
public class SpecTestResourceRouterFactoryMachine extends SingleNameFactoryMachine<FactoryMachine> {

    /**
     * Public name under which the inner engine builds the router.
     */
    public static final Name<SpecTestResourceRouter> NAME = Name.of(SpecTestResourceRouter.class, "SpecTestResourceRouter");
    public SpecTestResourceRouterFactoryMachine() {
        super(
        /* priority = */ 0,
        /* engine = */ new StdMachineEngine<FactoryMachine>(Name.of(FactoryMachine.class, "SpecTestResourceRouterSpecTestResourceRouterConditional"), BoundlessComponentBox.FACTORY) {

			// The query is optional, so a missing restx.mode setting leads to the no-op branch
			// rather than an unsatisfied bill of materials.
			private Factory.Query<String> query =
					Factory.Query.byName(Name.of(String.class, "restx.mode"))
							.optional();

            @Override
            public BillOfMaterials getBillOfMaterial() {
				return BillOfMaterials.of(query);
            }

            @Override
            protected FactoryMachine doNewComponent(SatisfiedBOM satisfiedBOM) {
				// Both presence and an exact, case-sensitive match on "infinirest" are needed; any
				// other mode, such as "dev", falls to the else branch.
				if (satisfiedBOM.getOne(query).isPresent() && satisfiedBOM.getOne(query).get().getComponent().equals("infinirest")) {
					return new SingleNameFactoryMachine<SpecTestResourceRouter>(/* priority = */ 0, new StdMachineEngine<SpecTestResourceRouter>(NAME, /* priority = */ 0, BoundlessComponentBox.FACTORY) {

						// Seven of these queries are mandatory; only the validator is optional,
						// matching the router's Optional Validator constructor parameter.
						private final Factory.Query<SpecTestResource> resource =
								Factory.Query.byClass(SpecTestResource.class)
										.mandatory();
						private final Factory.Query<EntityRequestBodyReaderRegistry> readerRegistry =
								Factory.Query.byClass(EntityRequestBodyReaderRegistry.class)
										.mandatory();
						private final Factory.Query<EntityResponseWriterRegistry> writerRegistry =
								Factory.Query.byClass(EntityResponseWriterRegistry.class)
										.mandatory();
						private final Factory.Query<MainStringConverter> converter =
								Factory.Query.byClass(MainStringConverter.class)
										.mandatory();
						private final Factory.Query<PermissionFactory> pf =
								Factory.Query.byClass(PermissionFactory.class)
										.mandatory();
						private final Factory.Query<Validator> validator =
								Factory.Query.byClass(Validator.class)
										.optional();
						private final Factory.Query<RestxSecurityManager> securityManager =
								Factory.Query.byClass(RestxSecurityManager.class)
										.mandatory();
						private final Factory.Query<EndpointParameterMapperRegistry> paramMapperRegistry =
								Factory.Query.byClass(EndpointParameterMapperRegistry.class)
										.mandatory();

						@Override
						public BillOfMaterials getBillOfMaterial() {
							// The set lists all eight queries so the factory can satisfy each
							// before doNewComponent runs.
							return new BillOfMaterials(
									ImmutableSet.of(
                                            this.resource,
                                            this.readerRegistry,
                                            this.writerRegistry,
                                            this.converter,
                                            this.pf,
                                            this.validator,
                                            this.securityManager,
                                            this.paramMapperRegistry
                                    ));
                        }

                        @Override
                        protected SpecTestResourceRouter doNewComponent(SatisfiedBOM satisfiedBOM) {
                            // Arguments follow the router constructor's order; mandatory queries
                            // are unwrapped with get, while getOneAsComponent keeps the validator
                            // as an Optional that may be absent.
                            return new SpecTestResourceRouter(
                                    satisfiedBOM.getOne(this.resource).get().getComponent(),
                                    satisfiedBOM.getOne(this.readerRegistry).get().getComponent(),
                                    satisfiedBOM.getOne(this.writerRegistry).get().getComponent(),
                                    satisfiedBOM.getOne(this.converter).get().getComponent(),
                                    satisfiedBOM.getOne(this.pf).get().getComponent(),
									satisfiedBOM.getOneAsComponent(this.validator), satisfiedBOM.getOne(this.securityManager).get().getComponent(),
                                    satisfiedBOM.getOne(this.paramMapperRegistry).get().getComponent());
                        }
                    });
                } else {
					// Returned when the mode is missing or different, so no router is built in
					// that case.
					return NoopFactoryMachine.INSTANCE;
                }
            }
        }
        );
    }
}
