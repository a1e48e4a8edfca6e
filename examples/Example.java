/** Transforms examples/sample.xml through the stylesheet that it names, into target/sample-out.html. */
public class Example {
  public static void main(String[] args) throws Exception {
    xslt.TrAX.invoke("examples/sample.xml", "target/sample-out.html");
  }
}
