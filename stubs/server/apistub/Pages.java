/*
 * Stand-in for the vendor's API server (not served here): the HTML pages of the OAuth side, the
 * sign-in page, the registration page and their answers.
 */
package apistub;

import java.util.Map;

final class Pages {

    private Pages() {
    }

    static String escape(String text) {
        return MediaFactory.xml(text);
    }

    private static String frame(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<title>" + escape(title) + "</title>"
                + "<style>body{font-family:sans-serif;max-width:26em;margin:2em auto;padding:0 1em}"
                + "label{display:block;margin-top:.8em}input{width:100%;padding:.4em;box-sizing:border-box}"
                + "button{margin-top:1em;padding:.5em 1.2em}.error{color:#b00020}</style></head>\n<body>\n"
                + "<h1>" + escape(title) + "</h1>\n" + body + "</body>\n</html>\n";
    }

    private static String hidden(Map<String, String> params) {
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            fields.append("<input type=\"hidden\" name=\"").append(escape(param.getKey())).append("\" value=\"")
                    .append(escape(param.getValue())).append("\"/>\n");
        }
        return fields.toString();
    }

    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&').append(Api.encode(param.getKey())).append('=')
                    .append(Api.encode(param.getValue()));
        }
        return query.toString();
    }

    private static String problem(String error) {
        return error == null ? "" : "<p class=\"error\" id=\"error\">" + escape(error) + "</p>\n";
    }

    static String signIn(Map<String, String> params, String error, String username) {
        String provider = params.get("provider");
        String title = provider == null || provider.equalsIgnoreCase("lannelor") ? "Sign in"
                : "Sign in with " + provider.substring(0, 1).toUpperCase() + provider.substring(1);
        return frame(title, problem(error)
                + "<form id=\"signin\" method=\"post\" action=\"" + Routes.OAUTH + "/oauth/authorize\">\n"
                + hidden(params)
                + "<label for=\"username\">User name or email</label>"
                + "<input id=\"username\" name=\"username\" autocomplete=\"username\" value=\"" + escape(username) + "\"/>\n"
                + "<label for=\"password\">Password</label>"
                + "<input id=\"password\" name=\"password\" type=\"password\" autocomplete=\"current-password\"/>\n"
                + "<button type=\"submit\" id=\"submit\">Sign in</button>\n"
                + "<button type=\"submit\" id=\"cancel\" name=\"cancel\" value=\"1\">Cancel</button>\n"
                + "</form>\n"
                + "<p><a id=\"register\" href=\"" + Routes.OAUTH + "/oauth/register" + escape(query(params)) + "\">Create an account</a></p>\n");
    }

    static String register(Map<String, String> params, String error, Map<String, String> values) {
        StringBuilder form = new StringBuilder(problem(error))
                .append("<form id=\"register\" method=\"post\" action=\"").append(Routes.OAUTH).append("/oauth/register\">\n")
                .append(hidden(params));
        String[][] fields = {
                {"email", "Email", "email"},
                {"username", "User name", "text"},
                {"given_name", "First name", "text"},
                {"family_name", "Last name", "text"},
                {"password", "Password", "password"},
                {"password_confirm", "Password again", "password"}
        };
        for (String[] field : fields) {
            String value = values.get(field[0]);
            form.append("<label for=\"").append(field[0]).append("\">").append(field[1]).append("</label>")
                    .append("<input id=\"").append(field[0]).append("\" name=\"").append(field[0]).append("\" type=\"")
                    .append(field[2]).append("\" value=\"").append(escape(value == null ? "" : value)).append("\"/>\n");
        }
        form.append("<button type=\"submit\" id=\"submit\">Create account</button>\n</form>\n");
        if (!params.isEmpty()) {
            form.append("<p><a id=\"signin\" href=\"").append(Routes.OAUTH).append("/oauth/authorize")
                    .append(escape(query(params))).append("\">I already have an account</a></p>\n");
        }
        return frame("Create an account", form.toString());
    }

    static String registered(String username) {
        return frame("Account created", "<p id=\"done\">The account " + escape(username)
                + " is ready. Go back to the app and sign in.</p>\n");
    }

    static String error(String title, String message) {
        return frame(title, "<p class=\"error\" id=\"error\">" + escape(message) + "</p>\n");
    }
}
