/*
 * Fetches the first argument's URL, or a default, by GET and prints the response body.
 */
package cn.evnoto.man;

import cn.evnoto.utils.NSimpleHttp;
import cn.evnoto.utils.NSimpleHttpException;

public class Main {
    public static void main(String[] args) throws NSimpleHttpException {
        System.out.println(NSimpleHttp.GET(args.length > 0 ? args[0] : "https://www.sample-host.example"));
    }
}
