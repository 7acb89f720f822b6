/*
 * Serves fixed sample publications as JSON over JAX-RS. GET /publications returns eight summaries
 * whose parameter and target table lists stay empty. GET /publications/{id} builds one fully
 * populated publication with four parameters and a three-column target table. Each call creates
 * new objects, so nothing is shared between requests, and each call sets the same CORS header on
 * the servlet response.
 */
package com.quabevel.testserver.resource;

import com.quabevel.amp.domain.Publication;
import com.quabevel.amp.domain.TableColumn;
import com.quabevel.amp.domain.TargetTable;
import com.quabevel.amp.domain.params.Cardinality;
import com.quabevel.amp.domain.params.DatabaseColumnType;
import com.quabevel.amp.domain.params.Parameter;
import com.quabevel.amp.domain.params.ParameterType;
import com.quabevel.amp.domain.params.PublicationType;
import com.quabevel.amp.domain.params.Scope;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/publications")
public class PublicationResource {

	public PublicationResource() {
	}
	
	/**
	 * Built with the six-argument constructor only, so every summary has empty parameters and
	 * targetTables; the list keeps the order 1 to 8 in which the publications are added.
	 */
	@GET
	@Produces("application/json")
	public List<Publication> getPublicationSummary(@Context HttpServletResponse servletResponse) {
        List<Publication> allPublications = new ArrayList<Publication>();

		Publication publication1 = new Publication("1", "TestPub1", "Important Description of Publication", PublicationType.EXPRESS_DIMENSION, "Persona", "Customer");
		Publication publication2 = new Publication("2", "TestPub2", "Really Important Publication", PublicationType.EXPRESS_FACT, "Sales Fact", "Customer");
		Publication publication3 = new Publication("3", "TestPub3", "Another Important Publication", PublicationType.EXPRESS_FACT, "Sales Fact", "Customer");
		// ADVANCED entries pass empty strings, not null, for base entity and subject area.
		Publication publication4 = new Publication("4", "TestPub4", "Publication of some type", PublicationType.ADVANCED, "", "");
		Publication publication5 = new Publication("5", "TestPub5", "Publication of some other type", PublicationType.ADVANCED, "", "");
		Publication publication6 = new Publication("6", "TestPub6", "Product Publication", PublicationType.EXPRESS_DIMENSION, "Department", "Product");
        Publication publication7 = new Publication("7", "TestPub7", "ZZZ Publication", PublicationType.ADVANCED, "", "");
        Publication publication8 = new Publication("8", "TestPub8", "Another Product Publication", PublicationType.EXPRESS_DIMENSION, "Department", "Product");

        allPublications.add(publication1);
        allPublications.add(publication2);
        allPublications.add(publication3);
        allPublications.add(publication4);
        allPublications.add(publication5);
        allPublications.add(publication6);
        allPublications.add(publication7);
        allPublications.add(publication8);

        // Allows cross-origin reads, as the database resource does.
        servletResponse.setHeader("Access-Control-Allow-Origin", "*");

        return allPublications;
	}

	/**
	 * The path segment becomes the guid and is the only input used; for GET /publications/42 the
	 * result has guid 42, with everything else the same as for any other id.
	 */
	@GET
	@Path("{id}")
	@Produces("application/json")
	public Publication getPublicationById(@PathParam("id") String id, @Context HttpServletResponse servletResponse) {
		Publication publication1 = new Publication(id, "TestPub1", "Important Description of Publication", PublicationType.EXPRESS_DIMENSION, "Persona", "Customer");
		// Value strings are left unparsed, so a LIST of INTEGER is written as the single string
		// "(100,200,300)".
		Parameter param1 = new Parameter("10", "salesRegion", "Sales Region", ParameterType.INTEGER, Cardinality.LIST, Scope.DYNAMIC, "(100,200,300)");
		Parameter param2 = new Parameter("20", "employeeName", "Start Date", ParameterType.STRING, Cardinality.SINGLE, Scope.DYNAMIC, "Steve Rogers");
		// Formatted with Date.toString at call time, so this value differs between requests.
		Parameter param3 = new Parameter("30", "endDate", "End Date", ParameterType.DATE, Cardinality.SINGLE, Scope.DYNAMIC, new Date().toString());
		Parameter param4 = new Parameter("40", "companyDept", "Company Department", ParameterType.STRING, Cardinality.SINGLE, Scope.STATIC, "Sales Department");

		// Not incremental; its columns are added in the order below, and the column list keeps
		// that order.
		TargetTable targetTable = new TargetTable("452354", "Target Table for Publication", "target_publication_table", false);
		targetTable.addTableColumn(new TableColumn("persona_key", DatabaseColumnType.BIGINT));
		targetTable.addTableColumn(new TableColumn("item_key", DatabaseColumnType.BIGINT));
		targetTable.addTableColumn(new TableColumn("other_column", DatabaseColumnType.VARCHAR));

		// Parameters are added in order 1 to 4, so the list reads param1 through param4.
		publication1.addParameter(param1);
		publication1.addParameter(param2);
		publication1.addParameter(param3);
		publication1.addParameter(param4);


		publication1.addTargetTable(targetTable);

        servletResponse.setHeader("Access-Control-Allow-Origin", "*");

		return publication1;
	}
}
