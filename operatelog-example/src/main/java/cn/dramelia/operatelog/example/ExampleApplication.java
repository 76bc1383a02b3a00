/*
 * Boot application that enables operation logging with tenant example and, on startup, calls
 * updateEmployee once for each command-line argument. Runner gets the EmployeeService bean by
 * injection, so each call goes through the logging and produces one record per name.
 */
package cn.dramelia.operatelog.example;

import cn.dramelia.operatelog.autoconfigure.annotation.EnableOperateLog;
import cn.dramelia.operatelog.core.annotation.OperateLog;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * 示例：每个命令行参数修改一次员工，默认的记录器打印每条操作日志
 */
@SpringBootApplication
@EnableOperateLog(tenant = "example")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Service
    public static class EmployeeService {

        @OperateLog(content = "修改员工${#employeeName}！", category = "系统管理")
        public void updateEmployee(String employeeName) {
        }
    }

    @Service
    public static class Runner implements CommandLineRunner {

        private final EmployeeService employeeService;

        public Runner(EmployeeService employeeService) {
            this.employeeService = employeeService;
        }

        @Override
        public void run(String... args) {
            // No arguments means no calls and no records; each name is put into the content
            // through ${#employeeName}.
            for (String employeeName : args) {
                employeeService.updateEmployee(employeeName);
            }
        }
    }
}
