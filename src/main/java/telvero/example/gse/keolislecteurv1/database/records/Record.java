package telvero.example.gse.keolislecteurv1.database.records;

//base class for database records
public abstract class Record<T> {
}
