/*
 * Reads OAuth username, password and base URL from a YAML file at construction, loading it through
 * Settings with the supplied loader. The values sit under nested keys datalake, client, oauth,
 * credentials. A missing key makes Settings throw before validation runs, so Validate only rejects
 * empty strings.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.org.apache.commons.lang.Validate;
import com.branerix.idl.shaded.org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* extension point for clients to choose to pass oauth creds through
* a yaml file
*
*/
public final class YamlFileCredentialsSource implements CredentialsSource {

   private String fileName;

   private Function<String, InputStream> resourceLoader;

   private ApiOAuthConfiguration oauth;

   private static final Logger LOG
       = LoggerFactory.getLogger(YamlFileCredentialsSource.class);

   /**
    * This is joined with each field name; for example,
    * "datalake.client.oauth.credentials.username".
    */
   public static final String KEY_PREFIX = "datalake.client.oauth.credentials";





   public YamlFileCredentialsSource(
       String fileName,
       Function<String, InputStream> resourceLoader) {

       this.fileName = fileName;
       this.resourceLoader = resourceLoader;
       // init reads both fields, so they must be set before this call.
       init();

   }

   /**
    * Joins the arguments with dots; makeKey("a", "b") gives "a.b".
    */
   String makeKey(String... args) {
       return String.join(".", args);
   }

   private void init() {


       LOG.warn("Using OAuth username and password from the yaml file {}", fileName);


       final Yaml yaml = new Yaml();
       // A null resourceLoader makes Settings search class loaders only.
       Settings settings = new Settings(yaml, fileName, resourceLoader);


       // getValue throws NoSuchNameException when the key is absent, or TypeMismatchException when
       // the value is not a string, such as an unquoted numeric password that loads as an Integer.
       String userName = settings.getValue(makeKey(KEY_PREFIX, "username"));
       String password = settings.getValue(makeKey(KEY_PREFIX, "password"));
       String baseUrl = settings.getValue(makeKey(KEY_PREFIX, "baseUrl"));

       Validate.notEmpty(userName, "Missing "
           + makeKey(KEY_PREFIX, "username") + " key in the  " + fileName + " file.");
       Validate.notEmpty(password, "Missing "
               + makeKey(KEY_PREFIX, "password") + " key in the  " + fileName + " file.");
       Validate.notEmpty(baseUrl, "Missing "
               + makeKey(KEY_PREFIX, "baseUrl") + " key in the  " + fileName + " file.");


       OAuthClientPropertyConfiguration oAuthClientPropertyConfiguration
               = new OAuthClientPropertyConfiguration();
       oAuthClientPropertyConfiguration.setUsername(userName);
       oAuthClientPropertyConfiguration.setPassword(password);
       // The base URL from the file is passed through unchanged.
       oauth = new ApiOAuthConfiguration(oAuthClientPropertyConfiguration, baseUrl);


   }

   @Override
   public ApiOAuthConfiguration getConfiguration() {
       return oauth;
   }



}
