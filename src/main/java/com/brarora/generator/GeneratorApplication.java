/*
 * Generates MyBatis-Plus code from database tables once at startup, using a properties file whose
 * location comes from the configPath setting. The run method reads all its settings from that file
 * and then fills in the generator's global, data source, package, template and strategy configs in
 * turn. Extra DTO, TO and VO classes, plus mapper XML, come from custom templates through
 * FileOutConfig entries. Each of these entries derives its output file name from the entity name
 * with the "DO" suffix removed. The single execute call at the end writes every file.
 */
package com.brarora.generator;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.generator.AutoGenerator;
import com.baomidou.mybatisplus.generator.InjectionConfig;
import com.baomidou.mybatisplus.generator.config.DataSourceConfig;
import com.baomidou.mybatisplus.generator.config.FileOutConfig;
import com.baomidou.mybatisplus.generator.config.GlobalConfig;
import com.baomidou.mybatisplus.generator.config.PackageConfig;
import com.baomidou.mybatisplus.generator.config.StrategyConfig;
import com.baomidou.mybatisplus.generator.config.TemplateConfig;
import com.baomidou.mybatisplus.generator.config.po.TableInfo;
import com.baomidou.mybatisplus.generator.config.rules.NamingStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

@SpringBootApplication
public class GeneratorApplication implements CommandLineRunner {
	/**
	 * Bound from the Spring environment, so it can be given on the command line; run loads the
	 * generator properties file from this path.
	 */
	@Value("${configPath}")
	private String path;

	public static void main(String[] args) {
		SpringApplication.run(GeneratorApplication.class, args);

	}

	@Override
	public void run(String... args) throws Exception {

		// Every value below is read from this file; a key that is absent falls back to the default
		// given with it.
		Properties properties = PropertiesLoaderUtils.loadProperties(new FileUrlResource(path));

		String projectPath = properties.getProperty("projectPath", System.getProperty("user.dir"));
		String codePath = properties.getProperty("codePath", "/src/main/java");

		String parent = properties.getProperty("packagePath", "" );
		String swagger = properties.getProperty("swagger",  "1");

		String dataUrl = properties.getProperty("dataUrl");
		String driverName = properties.getProperty("driverName", "com.mysql.cj.jdbc.Driver");
		String userName = properties.getProperty("userName");
		String password = properties.getProperty("password");
		String dbType = properties.getProperty("dbType", "mysql");

		// The flags here and for swagger are turned off only by the exact value "0"; any other
		// value, including "false", leaves them on.
		String isController = properties.getProperty("isController", "1");

		String isDTO = properties.getProperty("isDTO", "1");
		String isVO = properties.getProperty("isVO", "1");
		String isTO = properties.getProperty("isTO", "1");

		String tablePrefix = properties.getProperty("tablePrefix");
		String tables = properties.getProperty("tables");

		String author = properties.getProperty("author", "jdoe");

		/**
		 * 代码生成器
		 */

		AutoGenerator mpg = new AutoGenerator();

		GlobalConfig gc = new GlobalConfig();
		// Existing files at the target paths are overwritten on each run.
		gc.setFileOverride(true);

		// With the defaults, projectPath is the working directory and "/src/main/java" is appended
		// to it, so codePath must start with "/".
		String outPath = projectPath + codePath;

		gc.setOutputDir(outPath);
		gc.setAuthor(author);
		gc.setOpen(false);
		gc.setBaseColumnList(true);
		gc.setBaseResultMap(true);
		// Entities are named like "UserDO"; the custom file outputs below strip that suffix back
		// off.
		gc.setEntityName("%sDO");
		gc.setSwagger2(!"0".equals(swagger));

		mpg.setGlobalConfig(gc);

		DataSourceConfig dataSource = new DataSourceConfig();
		dataSource.setUrl(dataUrl);
		dataSource.setDriverName(driverName);
		dataSource.setUsername(userName);
		dataSource.setPassword(password);
		dataSource.setDbType(DbType.getDbType(dbType));

		mpg.setDataSource(dataSource);

		PackageConfig pc = new PackageConfig();

		pc.setParent(parent);
		pc.setEntity("model.entity");

		mpg.setPackageInfo(pc);

		String dtoPath = "/templates/dto.java.vm";
		String xmlPath = "/templates/mapper.xml.vm";
		String voPath = "/templates/vo.java.vm";
		String toPath = "/templates/to.java.vm";

		// 自定义配置
		InjectionConfig cfg = new InjectionConfig() {
			@Override
			public void initMap() {
				Map<String, Object> map = new HashMap<>();
				// These keys are exposed to the custom templates as the package names for the
				// extra classes.
				map.put("DTO", parent + ".model.dto");
				map.put("VO", parent + ".model.vo");
				map.put("TO", parent + ".model.to");
				setMap(map);
			}
		};

		List<FileOutConfig> focList = new ArrayList<>();
		// 生成dto
		if (!"0".equals(isDTO)) {

			focList.add(new FileOutConfig(dtoPath) {
				@Override
				public String outputFile(TableInfo tableInfo) {
					String name = tableInfo.getEntityName();
					// The check on the ending keeps names without the suffix unchanged; for
					// example, "UserDO" becomes "User" and the result is
					// ".../model/dto/UserDTO.java".
					if (name.endsWith("DO")) {
						name = name.substring(0, name.lastIndexOf("DO"));
					}
					return outPath + "/" + parent.replaceAll("\\.", "/") + "/model/dto/" + name + "DTO" + ".java";
				}
			});
		}

		// 生成to
		if (!"0".equals(isTO)) {

			focList.add(new FileOutConfig(toPath) {
				@Override
				public String outputFile(TableInfo tableInfo) {
					String name = tableInfo.getEntityName();
					if (name.endsWith("DO")) {
						name = name.substring(0, name.lastIndexOf("DO"));
					}
					return outPath + "/" + parent.replaceAll("\\.", "/") + "/model/to/" + name + "TO" + ".java";
				}
			});
		}

		// 生成xml
		focList.add(new FileOutConfig(xmlPath) {
			@Override
			public String outputFile(TableInfo tableInfo) {
				String name = tableInfo.getEntityName();
				if (name.endsWith("DO")) {
					name = name.substring(0, name.lastIndexOf("DO"));
				}
				return projectPath + "/src/main/resources/mapper/" + name + "Mapper" + ".xml";
			}
		});

		// 生成vo
		if (!"0".equals(isVO)) {

			focList.add(new FileOutConfig(voPath) {
				@Override
				public String outputFile(TableInfo tableInfo) {
					String name = tableInfo.getEntityName();
					if (name.endsWith("DO")) {
						name = name.substring(0, name.lastIndexOf("DO"));
					}
					return outPath + "/" + parent.replaceAll("\\.", "/") + "/model/vo/" + name + "VO" + ".java";
				}
			});
		}

		cfg.setFileOutConfigList(focList);
		mpg.setCfg(cfg);

		TemplateConfig templateConfig = new TemplateConfig();

		if ("0".equals(isController)) {
			// A null template makes the generator skip the controller files.
			templateConfig.setController(null);
		}
		// These paths omit the ".vm" suffix because the template engine adds it. The custom
		// FileOutConfig paths above give it in full.
		templateConfig.setEntity("templates/entity.java");
		templateConfig.setServiceImpl("templates/serviceImpl.java");
		// The built-in XML output is disabled, so only the custom mapper XML at
		// src/main/resources/mapper is produced.
		templateConfig.setXml(null);

		mpg.setTemplate(templateConfig);

		/**
		 * 策略配置
		 */

		StrategyConfig strategy = new StrategyConfig();

		strategy.setNaming(NamingStrategy.underline_to_camel);
		strategy.setColumnNaming(NamingStrategy.underline_to_camel);

		strategy.setEntityLombokModel(true);
		strategy.setRestControllerStyle(true);

		if (!StringUtils.isEmpty(tables)) {
			// The split does not trim, so table names must be listed without spaces after the
			// commas.
			strategy.setInclude(tables.split(","));
		}

		strategy.setControllerMappingHyphenStyle(true);
		strategy.setEntityTableFieldAnnotationEnable(true);

		if (!StringUtils.isEmpty(tablePrefix)) {
			// The generator removes this prefix from table names before building class names; for
			// example, with "sys_", table "sys_user" becomes "UserDO".
			strategy.setTablePrefix(new String[] { tablePrefix });
		}

		mpg.setStrategy(strategy);

		// This connects to the database and writes all the configured files. Any failure is thrown
		// out of run and aborts startup.
		mpg.execute();
	}
}
