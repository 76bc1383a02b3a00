/*
 * Starts small Spring contexts with the AOP auto-configuration plus one of the configurations at
 * the end, calls the logged methods of EmployeeService through the bean taken from the context,
 * and checks the records that come out. Most tests go through records, which runs App and copies
 * what its Recorder collected before the context closes. The other tests check printed output or
 * look at the recorder in place. EmployeeService's annotations cover return values, failures,
 * conditions, before-variables, custom functions, bean references and nested calls, and
 * OperatorHolder lets a test choose the operator.
 */
package cn.dramelia.operatelog.autoconfigure;

import cn.dramelia.operatelog.autoconfigure.annotation.EnableOperateLog;
import cn.dramelia.operatelog.core.OperateLogBody;
import cn.dramelia.operatelog.core.Operator;
import cn.dramelia.operatelog.core.annotation.OperateLog;
import cn.dramelia.operatelog.core.context.OperateLogContext;
import cn.dramelia.operatelog.core.context.OperateLogContextHolder;
import cn.dramelia.operatelog.core.service.OperateLogRecorder;
import cn.dramelia.operatelog.core.service.OperatorService;
import cn.dramelia.operatelog.core.spel.SpelFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * OutputCaptureExtension supplies CapturedOutput to the tests of DefaultApp and AspectjApp, which
 * declare no recorder and are checked through what gets printed.
 */
@ExtendWith(OutputCaptureExtension.class)
class OperateLogTest {

    /**
     * Two inputs, so each test also checks that records come out one per call and in call order.
     */
    private static final List<String> INPUTS = List.of("ann", "bob");

    /**
     * Each run builds a new context from this runner, so beans and records from one run never
     * reach another.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class));

    /**
     * Hands the service bean to calls; the context closes once calls returns, so all assertions on
     * beans must happen inside calls.
     */
    private void run(Class<?> application, Consumer<EmployeeService> calls) {
        runner.withUserConfiguration(application).run(context -> calls.accept(context.getBean(EmployeeService.class)));
    }

    /**
     * The bodies are copied out inside run, while the context and its Recorder bean still exist;
     * the returned list keeps recording order.
     */
    private List<OperateLogBody> records(Consumer<EmployeeService> calls) {
        List<OperateLogBody> records = new ArrayList<>();
        runner.withUserConfiguration(App.class).run(context -> {
            calls.accept(context.getBean(EmployeeService.class));
            records.addAll(context.getBean(Recorder.class).bodies);
        });
        return records;
    }

    /**
     * With no beans of the application's own, the expected printout has operator=null, an empty
     * detail and tenant=tenant, while category comes from the annotation.
     */
    @Test
    void defaultServicesPrintTheRecordWithTheDefaultTenant(CapturedOutput output) {
        run(DefaultApp.class, service -> service.update("张三"));
        assertThat(output).contains("OperateLogBody(content=修改员工张三！, fail=null, detail=, category=系统管理, "
                + "tenant=tenant, operator=null, operatingTime=");
    }

    /**
     * The test expects AspectJ mode to record both updates just as proxy mode does, with the
     * tenant aj taken from the annotation.
     */
    @Test
    void aspectjModeRecordsAsProxyModeDoes(CapturedOutput output) {
        run(AspectjApp.class, service -> INPUTS.forEach(service::update));
        assertThat(output).contains("content=修改员工ann！", "content=修改员工bob！", "tenant=aj");
    }

    /**
     * #_ret is the return value: save("ann") returns ANN, so content becomes "saved ANN" and the
     * caller still receives ANN.
     */
    @Test
    void returnValueIsRecordedAndReturned() {
        List<String> returned = new ArrayList<>();
        List<OperateLogBody> records = records(service -> INPUTS.forEach(name -> returned.add(service.save(name))));
        assertThat(returned).containsExactly("ANN", "BOB");
        assertThat(records).extracting(OperateLogBody::getContent).containsExactly("saved ANN", "saved BOB");
        assertThat(records).extracting(OperateLogBody::getTenant).containsOnly("acme");
        assertThat(records).allSatisfy(record -> assertThat(record.getOperatingTime()).isNotNull());
    }

    /**
     * When the method throws, the record carries the fail template with #_errorMsg set to the
     * message, content stays null, and the caller still gets the same exception; for ann, fail
     * reads 删除ann失败：no ann.
     */
    @Test
    void failureRecordsTheFailTemplateAndRethrows() {
        List<OperateLogBody> records = records(service -> INPUTS.forEach(id ->
                assertThatThrownBy(() -> service.remove(id)).isInstanceOf(IllegalStateException.class).hasMessage("no " + id)));
        assertThat(records).extracting(OperateLogBody::getFail).containsExactly("删除ann失败：no ann", "删除bob失败：no bob");
        assertThat(records).extracting(OperateLogBody::getContent).containsOnlyNulls();
    }

    /**
     * find("") returns null, so the condition #_ret != null is false and that call leaves no
     * record; only ann's call is recorded.
     */
    @Test
    void conditionSkipsCallsThatReturnNothing() {
        List<OperateLogBody> records = records(service -> List.of("ann", "").forEach(service::find));
        assertThat(records).extracting(OperateLogBody::getContent).containsExactly("found ann");
    }

    /**
     * before runs ahead of the call: originReal takes "old ann" before rename sets realName to
     * ann, and detail, evaluated after the call, reads both values.
     */
    @Test
    void beforeVariableHoldsTheValueFromBeforeTheCall() {
        List<OperateLogBody> records = records(service -> INPUTS.forEach(name -> service.rename(new Employee("old " + name), name)));
        assertThat(records).extracting(OperateLogBody::getDetail).containsExactly("从old ann修改为ann", "从old bob修改为bob");
    }

    @Test
    void customFunctionsAndBeanReferencesAreCallable() {
        List<OperateLogBody> records = records(service -> INPUTS.forEach(service::show));
        assertThat(records).extracting(OperateLogBody::getContent).containsExactly("ANN: employee ann", "BOB: employee bob");
    }

    /**
     * login's own record already holds the user it sets, so the operator is read after the method
     * runs. Once the recorder throws, save still returns its value and remove still throws its own
     * exception rather than the recorder's.
     */
    @Test
    void ownServicesGiveTheOperatorAfterTheCallAndRecorderFailuresAreSwallowed() {
        runner.withUserConfiguration(App.class).run(context -> {
            EmployeeService service = context.getBean(EmployeeService.class);
            Recorder recorder = context.getBean(Recorder.class);
            INPUTS.forEach(service::login);
            assertThat(recorder.bodies).extracting(OperateLogBody::getOperator).containsExactly(new User("ann"), new User("bob"));
            recorder.broken = true;
            assertThat(service.save("ann")).isEqualTo("ANN");
            assertThatThrownBy(() -> service.remove("bob")).hasMessage("no bob");
        });
    }

    /**
     * shout("") returns null, so ${#_ret.toUpperCase()} cannot be evaluated, yet the call still
     * returns null; shout(null) throws an Error that must reach the caller. Neither call produces
     * a record, and the caller's context set beforehand must be in place afterwards.
     */
    @Test
    void expressionFailuresKeepTheResultAndErrorsRestoreTheCallersContext() {
        OperateLogContext callers = OperateLogContext.builder().build();
        OperateLogContextHolder.setContext(callers);
        try {
            List<OperateLogBody> records = records(service -> {
                assertThat(service.shout("")).isNull();
                assertThatThrownBy(() -> service.shout(null)).hasMessage("name is required");
                assertThat(OperateLogContextHolder.getContext()).isSameAs(callers);
            });
            assertThat(records).isEmpty();
        } finally {
            // Clears the holder so the context set here does not stay on this thread for later
            // tests.
            OperateLogContextHolder.clearContext();
        }
    }

    /**
     * outer calls save through self, so save's record comes first and outer's context is back
     * afterwards, giving "acme:ANN" from #note. spawn checks that a logged call on another thread
     * leaves the spawning thread's context alone; the child's record comes first because spawn
     * joins it before returning.
     */
    @Test
    void contextHolderGivesEachNestedCallItsOwnContext() {
        List<String> returned = new ArrayList<>();
        List<OperateLogBody> records = records(service -> INPUTS.forEach(name -> returned.add(service.outer(name))));
        assertThat(returned).containsOnly("outer context back");
        assertThat(records).extracting(OperateLogBody::getContent)
                .containsExactly("saved ANN", "acme:ANN", "saved BOB", "acme:BOB");
        assertThat(records(service -> returned.add(service.spawn("ann")))).extracting(OperateLogBody::getContent)
                .containsExactly("child ann", "spawned ann");
        assertThat(returned).containsOnly("outer context back");
    }

    /**
     * Record equality lets the test compare operators with new User values.
     */
    public record User(String name) implements Operator {
    }

    public static class Employee {
        public String realName;

        Employee(String realName) {
            this.realName = realName;
        }
    }

    /**
     * Collects each body in order; once broken is set, every later call throws instead of
     * collecting.
     */
    public static class Recorder implements OperateLogRecorder {
        final List<OperateLogBody> bodies = new ArrayList<>();
        boolean broken;

        @Override
        public void record(OperateLogBody body) {
            if (broken) {
                throw new IllegalStateException("recorder down");
            }
            bodies.add(body);
        }
    }

    public static class EmployeeService {
        private final OperatorHolder operators;

        /**
         * This bean's proxy, so that its logged methods can be called from another one.
         */
        @Autowired
        @Lazy
        EmployeeService self;

        /**
         * operators may be null, as in DefaultServices, where only update is called.
         */
        EmployeeService(OperatorHolder operators) {
            this.operators = operators;
        }

        @OperateLog(content = "修改员工${#employeeName}！", category = "系统管理")
        public void update(String employeeName) {
        }

        @OperateLog(content = "saved ${#_ret}")
        public String save(String name) {
            return name.toUpperCase();
        }

        @OperateLog(content = "removed ${#id}", fail = "删除${#id}失败：${#_errorMsg}")
        public void remove(String id) {
            throw new IllegalStateException("no " + id);
        }

        @OperateLog(content = "found ${#_ret}", condition = "#_ret != null")
        public String find(String name) {
            return name.isEmpty() ? null : name;
        }

        @OperateLog(content = "rename", before = "originReal=#employee.realName", detail = "从${#originReal}修改为${#employee.realName}")
        public void rename(Employee employee, String realName) {
            employee.realName = realName;
        }

        @OperateLog(content = "${#upper(#id)}: ${@employeeService.nameOf(#id)}")
        public void show(String id) {
        }

        public String nameOf(String id) {
            return "employee " + id;
        }

        @OperateLog(content = "login")
        public void login(String name) {
            operators.current = new User(name);
        }

        /**
         * The context is read before the nested call and its note variable set after save returns,
         * so outer's record shows the note only if save's context was removed and this one
         * restored.
         */
        @OperateLog(content = "${#note}")
        public String outer(String name) {
            OperateLogContext context = OperateLogContextHolder.getContext();
            // Called through self so save is intercepted and runs under a context of its own.
            String inner = self.save(name);
            context.getEvaluationContext().setVariable("note", context.getTenant() + ":" + inner);
            return OperateLogContextHolder.getContext() == context ? "outer context back" : "outer context lost";
        }

        @OperateLog(content = "${#_ret.toUpperCase()}")
        public String shout(String name) {
            if (name == null) {
                throw new AssertionError("name is required");
            }
            return name.isEmpty() ? null : name;
        }

        /**
         * Checks its own context while a thread it started is inside a logged call.
         */
        @OperateLog(content = "spawned ${#name}")
        public String spawn(String name) {
            OperateLogContext context = OperateLogContextHolder.getContext();
            CountDownLatch childInside = new CountDownLatch(1);
            CountDownLatch parentChecked = new CountDownLatch(1);
            // The child calls hold through the proxy, so it sits inside its own logged call on its
            // own thread.
            Thread child = new Thread(() -> self.hold(name, childInside, parentChecked));
            child.start();
            try {
                // Waits until the child is inside hold so the check below runs while the child's
                // context exists; gives up after ten seconds.
                childInside.await(10, TimeUnit.SECONDS);
                boolean own = OperateLogContextHolder.getContext() == context;
                // Released only after the check, which keeps the child inside hold until then.
                parentChecked.countDown();
                child.join();
                return own ? "outer context back" : "outer context lost";
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @OperateLog(content = "child ${#name}")
        public void hold(String name, CountDownLatch inside, CountDownLatch checked) {
            inside.countDown();
            try {
                checked.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the user from the last login, or null before any login.
     */
    public static class OperatorHolder implements OperatorService {
        User current;

        @Override
        public Operator getOperator() {
            return current;
        }
    }

    /**
     * Every record from this configuration carries tenant acme; the Recorder and OperatorHolder
     * beans are the ones the tests read and set.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableOperateLog(tenant = "acme")
    static class App {
        @Bean
        Recorder auditRecorder() {
            return new Recorder();
        }

        @Bean
        OperatorHolder operators() {
            return new OperatorHolder();
        }

        @Bean
        EmployeeService employeeService(OperatorHolder operators) {
            return new EmployeeService(operators);
        }

        /**
         * Registered under the name upper, so templates call it as #upper(value); value must not
         * be null since toString is called on it.
         */
        @Bean
        SpelFunction upper() {
            return new SpelFunction() {
                @Override
                public String functionName() {
                    return "upper";
                }

                @Override
                public Object apply(Object value) {
                    return value.toString().toUpperCase();
                }
            };
        }
    }

    /**
     * Builds the service with a null OperatorHolder; the configurations importing it only call
     * update.
     */
    @Configuration(proxyBeanMethods = false)
    static class DefaultServices {
        @Bean
        EmployeeService employeeService() {
            return new EmployeeService(null);
        }
    }

    @Configuration(proxyBeanMethods = false)
    @EnableOperateLog
    @Import(DefaultServices.class)
    static class DefaultApp {
    }

    @Configuration(proxyBeanMethods = false)
    @EnableOperateLog(tenant = "aj", mode = AdviceMode.ASPECTJ)
    @Import(DefaultServices.class)
    static class AspectjApp {
    }
}
