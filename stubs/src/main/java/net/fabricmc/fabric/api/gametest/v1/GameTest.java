// Stand-in for Fabric API's GameTest annotation (not available here): marks a game-test method of a
// class listed as a "fabric-gametest" entrypoint; the structure is the template the test runs in.
package net.fabricmc.fabric.api.gametest.v1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String structure() default "fabric-gametest-api-v1:empty";
}
