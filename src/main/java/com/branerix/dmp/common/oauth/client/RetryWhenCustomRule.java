/*
 * Decides whether to retry by checking the last call's HTTP response against a list of rules. A
 * rule can match a status, text in the body, one of several headers, and an optional function of
 * the RetryState. All of its checks must pass for the rule to match. test retries when any rule
 * matches, and strictTest only when every rule matches. A call that ended in an exception has no
 * response, so no rule matches it. Rules can be built from JSON through the Jackson-annotated
 * constructor, which leaves the custom condition unset.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.dmp.common.lang.StringUtils;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Retry predicate driven by a list of rules matching the status, text and headers of the last response.
 */
public class RetryWhenCustomRule implements RetryWhen {

    private static final Logger LOG = LoggerFactory.getLogger(RetryWhenCustomRule.class);

    private List<Rule> rules;

    public RetryWhenCustomRule() {
        this.rules = new ArrayList<>();
    }

    public RetryWhenCustomRule(List<Rule> rules) {
        this.rules = rules;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    /**
     * allMatch over an empty rule list returns true, so strictTest retries when no rules are
     * configured. The stream stops at, and logs, the first rule that fails.
     */
    public boolean strictTest(Marker requestContext, RetryState retryState) {
        return rules.stream()
            .allMatch(rule -> {
                boolean shouldRetry = internalRetryTest(retryState, rule);
                if (!shouldRetry) {
                    LOG.debug(requestContext, "Strict Retry condition violated {}", rule.status);
                }
                return shouldRetry;
            });
    }

    /**
     * anyMatch over an empty list returns false, so with no rules nothing is retried. The stream
     * stops at the first matching rule, whose checks are then logged.
     */
    @Override
    public boolean test(Marker requestContext, RetryState retryState) {
        return rules.stream()
            .anyMatch(rule -> {
                boolean shouldRetry = internalRetryTest(retryState, rule);
                if (shouldRetry) {
                    LOG.debug(requestContext, "Retry condition activated by {}", rule);
                }
                return shouldRetry;
            });
    }

    /**
     * The checks run in order (status, text, headers, custom condition), and each later check is
     * skipped once one has failed. A status of -1 matches any status, so a rule with status -1 and
     * no other checks retries every response.
     */
    private boolean internalRetryTest(RetryState retryState, Rule rule) {
        return retryState.getLastCallResult().getResponse()
            .filter( response -> response.getStatus() == rule.status || rule.status == -1 )
            .filter( response -> {
                boolean retry = true;
                if (rule.expectedText != null) {
                    // Buffering keeps the body readable after this String read, so later rules,
                    // other checks, and the caller who gets the response can still read it.
                    response.bufferEntity();
                    String result = response.readEntity(String.class);
                    retry = result.contains(rule.expectedText);

                    if (!retry) {
                        RetryWhen.LOG.debug("Expected text test failed. Expected \"{}\" but didn't find it in \"{}\"", StringUtils.escapeForLogging(rule.expectedText), StringUtils.escapeForLogging(result));
                    }
                }

                // Only one expected header has to match, not all of them. For example, {A=x, B=y}
                // matches a response whose A header values include x, even if B is missing. Values
                // are compared by equality against the header's value list.
                if (rule.expectedHeaders != null && !rule.expectedHeaders.isEmpty() && retry) {
                    retry = retry &&
                        rule
                            .expectedHeaders
                            .entrySet()
                            .stream()
                            .anyMatch(entry -> response.getHeaders() != null && response.getHeaders().get(entry.getKey()) != null && response.getHeaders().get(entry.getKey()).contains(entry.getValue()));

                    if (!retry) {
                        RetryWhen.LOG.debug("Expected headers test failed. Expected \"{}\" but didn't find them in \"{}\"", StringUtils.escapeForLogging(rule.getExpectedHeaders()), StringUtils.escapeForLogging(response.getHeaders()));
                    }
                }

                // The function receives the whole RetryState, so it can also use the attempt count
                // or earlier results.
                if (rule.customCondition != null && retry) {
                    retry = retry && rule.customCondition.apply(retryState);
                    if (!retry) {
                        RetryWhen.LOG.debug("Custom condition failed");
                    }
                }

                return retry;
            }).isPresent();
    }

    @Override
    public String toString() {
        return String.format("%s [rules=%s]", this.getClass().getSimpleName(), rules);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Rule {
        private int status;
        private Map<String, String> expectedHeaders;
        private String expectedText;
        private Function<RetryState, Boolean> customCondition;

        public Rule() {
        }

        @JsonCreator
        public Rule(@JsonProperty("status") int status, @JsonProperty("expectedHeaders") Map<String, String> expectedHeaders,@JsonProperty("expectedText") String expectedText) {
            this.status = status;
            // The incoming map is copied into an unmodifiable one, and null becomes an empty map,
            // so JSON-built rules have a non-null header map that later changes to the source
            // cannot affect.
            this.expectedHeaders = (expectedHeaders == null) ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(expectedHeaders));
            this.expectedText = expectedText;
            this.customCondition = null;
        }

        /**
         * Unlike the JSON constructor, this one keeps the given map as it is, including null.
         */
        public Rule(int status, Map<String, String> expectedHeaders, String expectedText, Function<RetryState, Boolean> customCondition) {
            this.status = status;
            this.expectedHeaders = expectedHeaders;
            this.expectedText = expectedText;
            this.customCondition = customCondition;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public Map<String, String> getExpectedHeaders() {
            return expectedHeaders;
        }

        public void setExpectedHeaders(Map<String, String> expectedHeaders) {
            this.expectedHeaders = expectedHeaders;
        }

        public String getExpectedText() {
            return expectedText;
        }

        public void setExpectedText(String expectedText) {
            this.expectedText = expectedText;
        }

        public Function<RetryState, Boolean> getCustomCondition() {
            return customCondition;
        }

        public void setCustomCondition(Function<RetryState, Boolean> customCondition) {
            this.customCondition = customCondition;
        }

        @Override
        public String toString() {
            return String.format("%s [status=%s, expectedHeaders=%s, expectedText=%s, customCondition=%s]" , this.getClass().getSimpleName(), status, expectedHeaders, expectedText, customCondition);
        }

    }
}
