/*
 * Spring MVC endpoints for the example app and the metrics test: one echoes its path variable, one
 * returns SSO user info as text, and two always throw, one an exception and one an error.
 */
package example;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import qunar.web.security.QssoClient;

@RestController
public class ExampleController {

    @RequestMapping("/hello/{name}")
    public String hello(@PathVariable("name") String name) {
        return "hello " + name;
    }

    @RequestMapping("/user/{id}")
    public String user(@PathVariable("id") String id) {
        // String.valueOf gives the map's text form, which is an empty map when the SSO server
        // can't be reached.
        return String.valueOf(QssoClient.getUserInfo(id));
    }

    @RequestMapping("/fail")
    public void fail() {
        throw new IllegalStateException("fail");
    }

    @RequestMapping("/crash")
    public void crash() {
        throw new AssertionError("crash");
    }
}
