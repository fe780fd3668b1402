/*
 * Integration tests that build tables in a live MySQL or PostgreSQL server, run the Spring Boot
 * application with a generated properties file, then read the written sources back and check them
 * for expected text. Each test prepares the database with sql, then calls generate, which writes
 * the config into the per-test temporary directory and runs the application. It then checks the
 * output with assertContains, which resolves every path against that same directory, the one
 * generate passes as projectPath.
 */
package com.brarora.generator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;

class GeneratorApplicationTest {
	/**
	 * Base URL without a database name; tests append a schema, first connecting to test so they
	 * can create their own database.
	 */
	private static final String MYSQL = "jdbc:mysql://localhost:3306/";
	/**
	 * Shared column list giving every table an auto-increment key, a decimal and a datetime, which
	 * exercises the BigDecimal and LocalDateTime imports and column comments.
	 */
	private static final String COLUMNS = "(id bigint primary key auto_increment, user_name varchar(40) comment 'user name',"
			+ " amount decimal(10,2), created_at datetime comment 'created time')";

	/**
	 * JUnit supplies a fresh directory per test, so files from one test cannot satisfy another
	 * test's assertions.
	 */
	@TempDir
	Path dir;

	@Test
	void defaultsWriteEveryOutputForEachTable() throws Exception {
		// Dropping first lets the test rerun against a server still holding the schema from an
		// earlier run.
		sql(MYSQL + "test", "root", "drop database if exists gen_defaults", "create database gen_defaults",
				"create table gen_defaults.t_user_info" + COLUMNS + " comment 'user info'",
				"create table gen_defaults.t_pay_order" + COLUMNS);
		// With tablePrefix=t_, t_user_info is expected to become UserInfo, as the name pairs below
		// show.
		generate("dataUrl=" + MYSQL + "gen_defaults\nuserName=root\ntablePrefix=t_\n");

		// Each pair holds the expected class stem and the table name that @TableName must keep
		// unchanged.
		for (String[] table : new String[][] { { "UserInfo", "t_user_info" }, { "PayOrder", "t_pay_order" } }) {
			String name = table[0];
			assertContains("src/main/java/com/demo/model/entity/" + name + "DO.java", "@TableName(\"" + table[1] + "\")",
					"public class " + name + "DO implements Serializable", "private BigDecimal amount;");
			assertContains("src/main/java/com/demo/mapper/" + name + "Mapper.java", "interface " + name + "Mapper extends BaseMapper<" + name + "DO>");
			assertContains("src/main/java/com/demo/service/I" + name + "Service.java", "interface I" + name + "Service extends IService<" + name + "DO>");
			assertContains("src/main/java/com/demo/service/impl/" + name + "ServiceImpl.java",
					"class " + name + "ServiceImpl extends ServiceImpl<" + name + "Mapper, " + name + "DO>");
			assertContains("src/main/java/com/demo/controller/" + name + "Controller.java", "@RestController", "class " + name + "Controller");
			// The created_at to createdAt result checks underscore-to-camel-case conversion in the
			// XML result map.
			assertContains("src/main/resources/mapper/" + name + "Mapper.xml", "namespace=\"com.demo.mapper." + name + "Mapper\"",
					"type=\"com.demo.model.entity." + name + "DO\"", "<result column=\"created_at\" property=\"createdAt\" />");
			// The mapper XML is expected only under resources, not beside the mapper interface.
			assertFalse(Files.exists(dir.resolve("src/main/java/com/demo/mapper/xml/" + name + "Mapper.xml")));
			// The lower-cased kind is the package folder, so DTO maps to model/dto.
			for (String kind : new String[] { "DTO", "TO", "VO" }) {
				assertContains("src/main/java/com/demo/model/" + kind.toLowerCase() + "/" + name + kind + ".java",
						"package com.demo.model." + kind.toLowerCase() + ";", "public class " + name + kind + " implements Serializable",
						"import java.math.BigDecimal;", "import java.time.LocalDateTime;", "@ApiModelProperty(value = \"created time\")",
						"private Long id;", "private String userName;", "private BigDecimal amount;", "private LocalDateTime createdAt;");
			}
		}
	}

	@Test
	void switchesAndTablesLimitTheOutputs() throws Exception {
		sql(MYSQL + "test", "root", "drop database if exists gen_switches", "create database gen_switches",
				"create table gen_switches.keep_me" + COLUMNS, "create table gen_switches.skip_me" + COLUMNS);
		// With codePath=/gen, Java output is expected under dir/gen, while the mapper XML stays
		// under src/main/resources.
		generate("dataUrl=" + MYSQL + "gen_switches\nuserName=root\ntables=keep_me\ncodePath=/gen\n"
				+ "isController=0\nisDTO=0\nisTO=0\nswagger=0\n");

		assertContains("gen/com/demo/model/entity/KeepMeDO.java", "@TableName(\"keep_me\")");
		// With swagger=0, the column comment is expected as a Javadoc block instead of
		// @ApiModelProperty.
		assertContains("gen/com/demo/model/vo/KeepMeVO.java", "public class KeepMeVO", "/**\n     * user name\n     */");
		assertContains("src/main/resources/mapper/KeepMeMapper.xml", "namespace=\"com.demo.mapper.KeepMeMapper\"");
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				// The pattern fails on any file for the skipped table, any controller, DTO or TO
				// class, and anything under src/main/java. KeepMeVO.java passes because TO\.java
				// needs the letters TO right before .java.
				assertFalse(file.toString().matches(".*(SkipMe|Controller|DTO|TO\\.java|/src/main/java/).*"), file.toString());
				// File contents are checked as well as names, so a stray swagger import anywhere
				// fails the test.
				assertFalse(Files.readString(file).contains("io.swagger"), file.toString());
			}
		}
	}

	@Test
	void postgresqlIsReadWithItsDbTypeAndDriver() throws Exception {
		String url = "jdbc:postgresql://localhost:5432/test";
		// PostgreSQL sets column comments with a separate statement, and the DTO is expected to
		// carry it as the title description.
		sql(url, "postgres", "drop table if exists gen_pg_item", "create table gen_pg_item(id serial primary key, title varchar(40), price numeric(8,2))",
				"comment on column gen_pg_item.title is 'item title'");
		// dbType and driverName select PostgreSQL reading; the MySQL tests leave both unset.
		generate("dataUrl=" + url + "\nuserName=postgres\ndbType=postgresql\ndriverName=org.postgresql.Driver\ntables=gen_pg_item\n");

		assertContains("src/main/java/com/demo/model/entity/GenPgItemDO.java", "@TableName(\"gen_pg_item\")", "private String title;");
		assertContains("src/main/java/com/demo/model/dto/GenPgItemDTO.java", "public class GenPgItemDTO",
				"@ApiModelProperty(value = \"item title\")", "private String title;", "private BigDecimal price;");
		assertContains("src/main/resources/mapper/GenPgItemMapper.xml", "<result column=\"price\" property=\"price\" />");
	}

	private void generate(String properties) throws Exception {
		Path config = dir.resolve("generator.properties");
		// Shared keys are written first, so each test supplies only its own settings.
		Files.writeString(config, "projectPath=" + dir + "\npackagePath=com.demo\n" + properties);
		// The assertions run after this call returns, so they rely on the files being written
		// during run. Closing the context stops contexts piling up across tests.
		SpringApplication.run(GeneratorApplication.class, "--configPath=" + config).close();
	}

	private void assertContains(String file, String... parts) throws Exception {
		String text = Files.readString(dir.resolve(file));
		for (String part : parts) {
			// The message includes the whole file, showing what was actually generated.
			assertTrue(text.contains(part), file + " lacks " + part + ":\n" + text);
		}
	}

	private static void sql(String url, String user, String... statements) throws Exception {
		// Statements run in order on one statement object; the first failure throws and skips the
		// rest.
		try (Connection connection = DriverManager.getConnection(url, user, ""); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}
}
