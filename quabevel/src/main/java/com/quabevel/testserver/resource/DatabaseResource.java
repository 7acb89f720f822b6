/*
 * JAX-RS resource that answers GET /databases with a fixed list of five Database aliases as JSON,
 * kept in insertion order.
 */
package com.quabevel.testserver.resource;

import com.quabevel.amp.domain.Database;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/databases")
public class DatabaseResource {

    public DatabaseResource() {
    }

    @GET
    @Produces("application/json")
    public List<Database> getMartInformation(@Context HttpServletResponse servletResponse) {
        List<Database> databases = new ArrayList<Database>();

        databases.add(new Database("MY_SANDBOX"));
        databases.add(new Database("ANOTHER_MART"));
        databases.add(new Database("TARGET_DB"));
        databases.add(new Database("PRODUCTION_ENVIRONMENT"));
        databases.add(new Database("IT_DATABASE"));

        // Lets browser scripts from any origin read the response; it is set on the injected
        // servlet response before returning, so it goes out with the reply.
        servletResponse.setHeader("Access-Control-Allow-Origin", "*");

        return databases;
    }
}
