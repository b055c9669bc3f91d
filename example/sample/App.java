package sample;

/** A class to run the example on: javac -d /tmp/sample-classes example/sample/App.java */
public class App {
    public int add(int a, int b) {
        return a + b;
    }

    public static void main(String[] args) {
        new Thread(() -> System.out.println(new App().add(1, 2))).start();
    }
}
