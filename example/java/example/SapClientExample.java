package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valsalin.integration.sap.client.impl.SapCloudCustomerClient;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;

/**
 * Example caller: a Spring Boot application that scans com.valsalin, takes its
 * valsalin.integration.sap.* settings from sap-example.properties (every URL on the SAP stand-in
 * at localhost:18080) and prints as JSON the customer and its money for the codes on its command
 * line: a customer code and a four-part money code.
 */
@SpringBootApplication(scanBasePackages = "com.valsalin")
@PropertySource("classpath:sap-example.properties")
public class SapClientExample implements CommandLineRunner {

    private final SapCloudCustomerClient customerClient;

    public SapClientExample(SapCloudCustomerClient customerClient) {
        this.customerClient = customerClient;
    }

    public static void main(String[] args) {
        SpringApplication.run(SapClientExample.class, args);
    }

    @Override
    public void run(String... args) {
        String customerCode = args.length > 0 ? args[0] : "1000001";
        String moneyCode = args.length > 1 ? args[1] : customerCode + "-1010-20-00";
        System.out.println(JSON.toJSONString(customerClient.selectSapCustomerByCode(customerCode), SerializerFeature.PrettyFormat));
        System.out.println(JSON.toJSONString(customerClient.selectCustomerMoney(moneyCode), SerializerFeature.PrettyFormat));
    }
}
